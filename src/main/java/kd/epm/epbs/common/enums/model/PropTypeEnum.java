package kd.epm.epbs.common.enums.model;

/**
 * Data types of a custom property (its datatype); an enumerated property picks from its values.
 */
public enum PropTypeEnum {
    /**
     * Only ENUM's values are separate records; a TEXT property has no value records.
     */
    ENUM("1", true),
    TEXT("2", false);

    private final String value;
    private final boolean hasPropValue;

    PropTypeEnum(String value, boolean hasPropValue) {
        this.value = value;
        this.hasPropValue = hasPropValue;
    }

    public String getValue() {
        return value;
    }

    /** True when the property's values are records of their own. */
    public boolean isHasPropValue() {
        return hasPropValue;
    }
}
