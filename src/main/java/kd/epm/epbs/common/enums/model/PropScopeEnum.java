package kd.epm.epbs.common.enums.model;

/**
 * Where a custom property applies (its scope): to every business model, or to one.
 */
public enum PropScopeEnum {
    COMMOM("1"),
    BIZMODEL("2");

    private final String value;

    PropScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
