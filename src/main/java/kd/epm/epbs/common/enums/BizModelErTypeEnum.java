package kd.epm.epbs.common.enums;

import java.math.BigDecimal;

/**
 * The value types of a relation-model table's columns: the code a relation's data type (datatye) holds, the
 * data model's column type, and the value an empty cell holds.
 */
public enum BizModelErTypeEnum {
    /**
     * The codes 1 to 4 are the stored datatye values. Each default fits its column type: a Long 0
     * for BIGINT, and none for DATETIME.
     */
    STRING("1", "VARCHAR", ""),
    NUMBER("2", "DECIMAL", BigDecimal.ZERO),
    DATETIME("3", "DATETIME", null),
    LONG("4", "BIGINT", 0L);

    private final String code;
    private final String dateType;
    private final Object defValue;

    BizModelErTypeEnum(String code, String dateType, Object defValue) {
        this.code = code;
        this.dateType = dateType;
        this.defValue = defValue;
    }

    public String getCode() {
        return code;
    }

    /** The column type of the data model. */
    public String getDateType() {
        return dateType;
    }

    /** The value of an empty cell; null for none. */
    public Object getDefValue() {
        return defValue;
    }

    /** The type of the code; STRING for an unknown or empty code. */
    public static BizModelErTypeEnum getBizModelErTypeEnum(String code) {
        // A null code also falls to STRING, so an unset type builds a VARCHAR column.
        for (BizModelErTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return STRING;
    }
}
