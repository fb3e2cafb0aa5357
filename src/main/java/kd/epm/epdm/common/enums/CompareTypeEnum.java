package kd.epm.epdm.common.enums;

/**
 * Comparisons a filter row can make, by the code the row stores.
 */
public enum CompareTypeEnum {
    EQ("="), NEQ("<>"), GT(">"), GTE(">="), LE("<"), LTE("<="), IN("in"), NOT_IN("not in"),
    CONTAINS("contains"), NOT_CONTAINS("not contains"), STARTS_WITH("starts with"), NOT_STARTS_WITH("not starts with"),
    ENDS_WITH("ends with"), NOT_ENDS_WITH("not ends with"), IS_NULL("is null"), IS_NOT_NULL("is not null");

    private final String code;

    CompareTypeEnum(String code) {
        this.code = code;
    }

    /** The comparison with the code (any case), or null. */
    public static CompareTypeEnum get(String code) {
        for (CompareTypeEnum e : values()) {
            // equalsIgnoreCase returns false for a null code, so a null code, like an unknown one,
            // gives null rather than throwing.
            if (e.code.equalsIgnoreCase(code)) {
                return e;
            }
        }
        return null;
    }
}
