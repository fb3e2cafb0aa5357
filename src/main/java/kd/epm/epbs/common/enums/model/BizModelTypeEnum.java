package kd.epm.epbs.common.enums.model;

/**
 * Kinds of business model (epbs_bizmodel's type): a multidimensional model has a cube, a relation
 * model has fields.
 */
public enum BizModelTypeEnum {
    MUITL("1"),
    RELATION("2");

    private final String value;

    BizModelTypeEnum(String value) {
        this.value = value;
    }

    /** The kind with the value, or null. */
    public static BizModelTypeEnum getByValue(String value) {
        // A null value, or any value other than "1" or "2", gives null. Switching on that result
        // throws NullPointerException.
        for (BizModelTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
