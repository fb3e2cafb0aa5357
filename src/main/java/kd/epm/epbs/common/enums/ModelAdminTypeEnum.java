package kd.epm.epbs.common.enums;

/**
 * How a user became a model's administrator, as stored in the administrator row's type.
 */
public enum ModelAdminTypeEnum {
    /**
     * The only type listed; it is stored as the text "1".
     */
    CREATOR("1");

    private final String type;

    ModelAdminTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
