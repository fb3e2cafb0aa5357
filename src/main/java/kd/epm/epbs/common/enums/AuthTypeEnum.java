package kd.epm.epbs.common.enums;

/**
 * Kinds of authorisation rule set: on dimension members, on business objects, and of administration; the
 * code is stored as the rule set's authtype.
 */
public enum AuthTypeEnum {
    /**
     * Rule sets store the codes 1 to 3. Changing a code makes saved sets read as another kind, or
     * as none.
     */
    DIM((byte) 1, new MultiLangEnumBridge("维度授权", "AuthTypeEnum_1", "epm-epbs-common")),
    BIZ((byte) 2, new MultiLangEnumBridge("业务授权", "AuthTypeEnum_2", "epm-epbs-common")),
    ADMIN((byte) 3, new MultiLangEnumBridge("管理授权", "AuthTypeEnum_3", "epm-epbs-common"));

    private final byte type;
    private final MultiLangEnumBridge desc;

    AuthTypeEnum(byte type, MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    public byte getType() {
        return type;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    /** The kind with the code, or null. */
    public static AuthTypeEnum indexof(byte type) {
        // A code outside 1 to 3 gives null, so callers must handle a stored code that has no kind.
        for (AuthTypeEnum e : values()) {
            if (e.type == type) {
                return e;
            }
        }
        return null;
    }
}
