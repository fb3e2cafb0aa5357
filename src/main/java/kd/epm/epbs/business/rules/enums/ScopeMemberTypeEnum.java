/*
 * Maps stored type codes to the kind of scope subject: member, custom property or field.
 */
package kd.epm.epbs.business.rules.enums;

public enum ScopeMemberTypeEnum {

    /**
     * 范围主体类型
     * 成员，自定义属性，字段
     */
    MEMBER("1"),
    CUSTOM_PROPERTY("2"),
    FIELD("3");

    private final String type;

    ScopeMemberTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    /**
     * 根据type获得枚举
     */
    public static ScopeMemberTypeEnum getEnumFromType(String type) {
        // Unmatched or null types fall back to MEMBER, so "3" gives FIELD but "7" gives MEMBER.
        for (ScopeMemberTypeEnum scopeMemberType : values()) {
            if (scopeMemberType.type.equals(type)) {
                return scopeMemberType;
            }
        }
        return MEMBER;
    }
}
