/*
 * Lists the data types a parameter value can have, with codes 0 to 5. getByIndex resolves a stored
 * code and falls back to BOOL. getControlRange gives the PsControlTypeEnum codes, as strings, of
 * the controls allowed for each type. isSingleParam separates JSON from the single-value types.
 */
package kd.epm.epbs.business.paramsetting.enums;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 数据类型
 */
public enum PsDataTypeEnum {
    BOOL(0),
    TEXT(1),
    JSON(2),
    DATE(3),
    DECIMAL(4),
    INT(5)
    ;
    private int index;

    PsDataTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The constant is shared JVM-wide, so changing its code affects every later getByIndex lookup.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * An unknown code, e.g. 9, resolves to BOOL rather than null.
     */
    public static PsDataTypeEnum getByIndex(int index){
        for (PsDataTypeEnum ps : PsDataTypeEnum.values()) {
            if (ps.getIndex() == index) {
                return ps;
            }
        }
        return BOOL;
    }

    /**
     * Each call builds a new HashSet of code strings; for example, TEXT gives
     * {"1","5","13","14","15","18","20"}.
     */
    public Set<String> getControlRange(){
        switch (this){
            case BOOL:
                return Sets.newHashSet(PsControlTypeEnum.CHECKBOX.getIndex()+"");
            case TEXT:
                return Sets.newHashSet(PsControlTypeEnum.TEXT.getIndex()+"",
                        PsControlTypeEnum.TEXTAREA.getIndex()+"",
                        PsControlTypeEnum.RADIOGROUP.getIndex()+"",
                        PsControlTypeEnum.COMBO.getIndex()+"",
                        PsControlTypeEnum.MULCOMBO.getIndex()+"",
                        PsControlTypeEnum.TELEPHONE.getIndex()+"",
                        PsControlTypeEnum.EMAIL.getIndex()+""
                );
            // TIME (10) counts as an integer control, so INT gives {"2","4","10"}.
            case INT:
                return Sets.newHashSet(PsControlTypeEnum.INT.getIndex()+"",
                        PsControlTypeEnum.BIGINT.getIndex()+"",
                        PsControlTypeEnum.TIME.getIndex()+""
                );
            case DATE:
                return Sets.newHashSet(PsControlTypeEnum.DATETIME.getIndex()+"",
                        PsControlTypeEnum.DATE.getIndex()+""
                );
            case DECIMAL:
                return Sets.newHashSet(PsControlTypeEnum.DECIMAL.getIndex()+"");
                //JSON需要将所有控件进行展示
            default:
                // Only JSON reaches this branch; it allows every control, which means all 21 codes
                // from "1" to "22" except "21".
                return Arrays.stream(PsControlTypeEnum.values()).map(e->e.getIndex()+"").collect(Collectors.toSet());
        }
    }

    /**
     * Only JSON returns false here; all other types hold a single value.
     */
    public boolean isSingleParam(){
        return this != JSON;
    }
}
