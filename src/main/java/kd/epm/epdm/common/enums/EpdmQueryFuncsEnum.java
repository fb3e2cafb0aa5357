package kd.epm.epdm.common.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * The functions the query designer offers for computed columns: each with its help text (what it does, how it is
 * written, its parameters, what it returns, an example), its parameter types ("number", ..., "..." for more of the
 * same; empty for a field of any type) and its return type. The function is passed on to the data model's query
 * as written, except COLASMD, which only brackets its sum of columns.
 */
public enum EpdmQueryFuncsEnum {
    COLASMD(new MultiLangEnumBridge("多个数值列相加。", "EpdmQueryFuncsEnum_7", "epm-epbs-common"),
            "COLASMD(number1+number2...)", new MultiLangEnumBridge("number1、number2...：数值列。", "EpdmQueryFuncsEnum_8", "epm-epbs-common"),
            "COLASMD(famount+ftax)", "number", DataModelFieldDataTypeEnum.DECIMAL),
    ROUND(new MultiLangEnumBridge("按指定位数四舍五入。", "EpdmQueryFuncsEnum_9", "epm-epbs-common"),
            "ROUND(number[,digits])", new MultiLangEnumBridge("number：数值列；digits：保留的小数位数。", "EpdmQueryFuncsEnum_10", "epm-epbs-common"),
            "ROUND(famount,2)", "number,number", DataModelFieldDataTypeEnum.DECIMAL),
    SUM(new MultiLangEnumBridge("数值列求和。", "EpdmQueryFuncsEnum_11", "epm-epbs-common"),
            "SUM(number)", new MultiLangEnumBridge("number：数值列。", "EpdmQueryFuncsEnum_12", "epm-epbs-common"),
            "SUM(famount)", "number", DataModelFieldDataTypeEnum.DECIMAL),
    /**
     * An empty parameter type means a field of any type. MAX and MIN still report VARCHAR as their
     * return type.
     */
    MAX(new MultiLangEnumBridge("列的最大值。", "EpdmQueryFuncsEnum_13", "epm-epbs-common"),
            "MAX(field)", new MultiLangEnumBridge("field：任意列。", "EpdmQueryFuncsEnum_14", "epm-epbs-common"),
            "MAX(fdate)", "", DataModelFieldDataTypeEnum.VARCHAR),
    MIN(new MultiLangEnumBridge("列的最小值。", "EpdmQueryFuncsEnum_15", "epm-epbs-common"),
            "MIN(field)", new MultiLangEnumBridge("field：任意列。", "EpdmQueryFuncsEnum_14", "epm-epbs-common"),
            "MIN(fdate)", "", DataModelFieldDataTypeEnum.VARCHAR),
    COUNT(new MultiLangEnumBridge("列的非空值个数。", "EpdmQueryFuncsEnum_16", "epm-epbs-common"),
            "COUNT(field)", new MultiLangEnumBridge("field：任意列。", "EpdmQueryFuncsEnum_14", "epm-epbs-common"),
            "COUNT(fnumber)", "", DataModelFieldDataTypeEnum.LONG);

    private final MultiLangEnumBridge funcRemark;
    private final String useRemark;
    private final MultiLangEnumBridge paramsRemark;
    private final String exampleRemark;
    private final String paramTypes;
    private final DataModelFieldDataTypeEnum rType;

    EpdmQueryFuncsEnum(MultiLangEnumBridge funcRemark, String useRemark, MultiLangEnumBridge paramsRemark,
            String exampleRemark, String paramTypes, DataModelFieldDataTypeEnum rType) {
        this.funcRemark = funcRemark;
        this.useRemark = useRemark;
        this.paramsRemark = paramsRemark;
        this.exampleRemark = exampleRemark;
        this.paramTypes = paramTypes;
        this.rType = rType;
    }

    public String getFunc() {
        return ResManager.loadKDString("函数说明", "EpdmQueryFuncsEnum_1", "epm-epbs-common");
    }

    public String getFuncRemark() {
        return funcRemark.loadKDString();
    }

    public String getUse() {
        return ResManager.loadKDString("用法", "EpdmQueryFuncsEnum_2", "epm-epbs-common");
    }

    public String getUseRemark() {
        return useRemark;
    }

    public String getParams() {
        return ResManager.loadKDString("参数", "EpdmQueryFuncsEnum_3", "epm-epbs-common");
    }

    public String getParamsRemark() {
        return paramsRemark.loadKDString();
    }

    public String getReturns() {
        return ResManager.loadKDString("返回值", "EpdmQueryFuncsEnum_4", "epm-epbs-common");
    }

    /**
     * The return type's name in lower case, e.g. "decimal" for ROUND and "long" for COUNT.
     */
    public String getReturnsRemark() {
        return rType.name().toLowerCase(Locale.ROOT);
    }

    public String getExample() {
        return ResManager.loadKDString("示例", "EpdmQueryFuncsEnum_5", "epm-epbs-common");
    }

    public String getExampleRemark() {
        return exampleRemark;
    }

    public String getParamTypes() {
        return paramTypes;
    }

    public DataModelFieldDataTypeEnum getrType() {
        return rType;
    }

    /** The text the getter of the name (e.g. "getUseRemark") gives. */
    public String invokeBy(String getter) {
        try {
            // getMethod finds only public getters with no parameters. The result is cast to
            // String, so getrType here throws ClassCastException.
            return (String) getClass().getMethod(getter).invoke(this);
        } catch (ReflectiveOperationException e) {
            // An unknown getter name becomes a KDBizException whose message names the getter.
            throw new KDBizException(String.format(ResManager.loadKDString("函数说明没有[%s]。", "EpdmQueryFuncsEnum_6",
                    "epm-epbs-common"), getter));
        }
    }

    /** The functions whose name or description contains the text, ignoring case. */
    public static List<EpdmQueryFuncsEnum> search(String match) {
        // The match must not be null. Lower-casing both sides with ROOT keeps the search
        // independent of the default locale.
        String text = match.toLowerCase(Locale.ROOT);
        List<EpdmQueryFuncsEnum> found = new ArrayList<>();
        for (EpdmQueryFuncsEnum f : values()) {
            // The description is loaded in the current language, so what a search finds depends on
            // that language.
            if (f.name().toLowerCase(Locale.ROOT).contains(text) || f.getFuncRemark().toLowerCase(Locale.ROOT).contains(text)) {
                found.add(f);
            }
        }
        return found;
    }

    public static boolean exists(String name) {
        for (EpdmQueryFuncsEnum f : values()) {
            // Unlike the other lookups this one is case-sensitive: "round" returns false and
            // "ROUND" returns true.
            if (f.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the column name is one the designer made up for a function ("f_" and the function's name first). */
    public static boolean inString(String column) {
        String upper = column.toUpperCase(Locale.ROOT);
        for (EpdmQueryFuncsEnum f : values()) {
            // This is a prefix test only: "f_sum1" matches SUM, and "f_country" matches COUNT as
            // well.
            if (upper.startsWith("F_" + f.name())) {
                return true;
            }
        }
        return false;
    }
}
