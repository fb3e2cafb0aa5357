package kd.epm.epbs.common.enums;

/**
 * The preset authorisation businesses (tabs) of the rule sets, by the id a rule set stores as its authbiz;
 * every other authbiz is a business object set (BIZ). The code of each also marks, as ",code,", which tabs a
 * business set offers.
 */
public enum AuthTypeTabEnum {
    /**
     * The ids 1 to 6 are stored as authbiz. A set offering the single- and multi-dimension tabs
     * marks them as ",1,4,".
     */
    SINGLE_DIM(1L, AuthTypeEnum.DIM, new MultiLangEnumBridge("单维度授权", "AuthTypeTabEnum_1", "epm-epbs-common")),
    BIZ(2L, AuthTypeEnum.BIZ, new MultiLangEnumBridge("业务授权", "AuthTypeTabEnum_2", "epm-epbs-common")),
    ADMIN_DIM(3L, AuthTypeEnum.ADMIN, new MultiLangEnumBridge("维度管理授权", "AuthTypeTabEnum_3", "epm-epbs-common")),
    Multi_DIM(4L, AuthTypeEnum.DIM, new MultiLangEnumBridge("多维度组合授权", "AuthTypeTabEnum_4", "epm-epbs-common")),
    ADMIN_BIZ(5L, AuthTypeEnum.ADMIN, new MultiLangEnumBridge("业务管理授权", "AuthTypeTabEnum_5", "epm-epbs-common")),
    PERM_CLASS(6L, AuthTypeEnum.DIM, new MultiLangEnumBridge("权限类授权", "AuthTypeTabEnum_6", "epm-epbs-common"));

    private final long bizId;
    private final AuthTypeEnum typeEnum;
    private final MultiLangEnumBridge desc;

    AuthTypeTabEnum(long bizId, AuthTypeEnum typeEnum, MultiLangEnumBridge desc) {
        this.bizId = bizId;
        this.typeEnum = typeEnum;
        this.desc = desc;
    }

    public long getBizId() {
        return bizId;
    }

    public AuthTypeEnum getTypeEnum() {
        return typeEnum;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    /** The preset tab with the authbiz id; BIZ for a business object set. */
    public static AuthTypeTabEnum indexofBizAuthId(long bizId) {
        // Any other id, 0 included, falls to BIZ. A business object set with an id from 1 to 6
        // would read as that preset tab instead.
        for (AuthTypeTabEnum e : values()) {
            if (e.bizId == bizId) {
                return e;
            }
        }
        return BIZ;
    }
}
