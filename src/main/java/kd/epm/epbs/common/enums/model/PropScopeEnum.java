package kd.epm.epbs.common.enums.model;

/**
 * Where a custom property applies (its scope); any other scope ties it to its business model.
 */
public enum PropScopeEnum {
    /**
     * The value is text, so compare it with equals, not as a number.
     */
    COMMOM("1");

    private final String value;

    PropScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
