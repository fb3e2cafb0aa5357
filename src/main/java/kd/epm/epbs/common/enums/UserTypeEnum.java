/*
 * Two kinds, each pairing an entity number with a MultiLangEnumBridge caption; unlike
 * ModelUserTypeEnum it has no lookup by value, so callers pick a constant directly and read its
 * entity number or name.
 */
package kd.epm.epbs.common.enums;

/**
 * Kinds of user-like object, with the entity that stores them.
 */
public enum UserTypeEnum {
    USER("bos_user", new MultiLangEnumBridge("用户", "UserTypeEnum_1", "epm-epbs-common")),
    USERGROUP("bos_usergroup", new MultiLangEnumBridge("用户组", "UserTypeEnum_2", "epm-epbs-common"));

    private final String entityNum;
    private final MultiLangEnumBridge name;

    UserTypeEnum(String entityNum, MultiLangEnumBridge name) {
        this.entityNum = entityNum;
        this.name = name;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public String getEntityNum() {
        return entityNum;
    }
}
