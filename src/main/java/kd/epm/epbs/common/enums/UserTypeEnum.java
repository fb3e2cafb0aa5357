package kd.epm.epbs.common.enums;

/**
 * Kinds of user-like object, with the entity that stores them.
 */
public enum UserTypeEnum {
    USER("bos_user");

    private final String entityNum;

    UserTypeEnum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getEntityNum() {
        return entityNum;
    }
}
