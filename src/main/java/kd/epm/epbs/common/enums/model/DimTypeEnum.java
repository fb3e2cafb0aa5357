package kd.epm.epbs.common.enums.model;

/**
 * Types of dimension, by the value kept in epbs_dimtype's type field.
 */
public enum DimTypeEnum {
    Entity("Entity"),
    Year("Year"),
    Period("Period"),
    Currency("Currency"),
    Version("Version"),
    Custom("Custom");

    private final String value;

    DimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** True when members of this type may carry custom properties. */
    public boolean isHasCustomProperty() {
        // Only Entity and Custom; Year, Period, Currency and Version never carry custom
        // properties.
        return this == Entity || this == Custom;
    }

    /** The type with the value, or null. */
    public static DimTypeEnum getDimType(String value) {
        // Case counts: "Entity" gives Entity, but "entity" gives null.
        for (DimTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
