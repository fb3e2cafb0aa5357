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
}
