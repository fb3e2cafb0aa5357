package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

/**
 * One group of a model's authorisation rule set: the group's id, the preset tab or business set it belongs to
 * (authbiz), its kind, and its dimension numbers in order (a business group names its business set first).
 */
public class PermDimItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long groupSetId;
    private final long authBiz;
    private final byte authType;
    private final String[] dimNums;

    /**
     * dimNums is kept and returned as passed, not copied. The hit methods read index 0, so it must
     * not be empty.
     */
    public PermDimItem(long groupSetId, long authBiz, byte authType, String[] dimNums) {
        this.groupSetId = groupSetId;
        this.authBiz = authBiz;
        this.authType = authType;
        this.dimNums = dimNums;
    }

    public long getGroupSetId() {
        return groupSetId;
    }

    public long getAuthBiz() {
        return authBiz;
    }

    public byte getAuthType() {
        return authType;
    }

    public String[] getDimNums() {
        return dimNums;
    }
}
