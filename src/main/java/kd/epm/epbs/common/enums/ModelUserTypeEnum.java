package kd.epm.epbs.common.enums;

import java.util.Locale;

/**
 * Who a model or a data role is given to: a user or a user group, with the entity that stores them.
 */
public enum ModelUserTypeEnum {
    USER("bos_user"),
    USERGROUP("bos_usergroup");

    private final String type;

    ModelUserTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The kind named by the value ("user", "usergroup", case ignored, or the entity); null for any other value. */
    public static ModelUserTypeEnum indexOfVal(String val) {
        for (ModelUserTypeEnum e : values()) {
            // "USER", "user" and "bos_user" all give USER. The entity is compared with case kept,
            // so "BOS_USER" gives null.
            if (e.name().toLowerCase(Locale.ROOT).equalsIgnoreCase(val) || e.type.equals(val)) {
                return e;
            }
        }
        return null;
    }
}
