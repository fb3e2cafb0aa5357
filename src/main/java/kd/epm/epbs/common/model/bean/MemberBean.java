package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.model.AggoprtEnum;

/**
 * A member of a dimension in one view, as stored in the dimension type's member tree entity.
 */
public class MemberBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    /**
     * Matched against the parent's id within the same view. 0 makes the member a top member, and
     * all top members of a view are peers.
     */
    private long parentId;
    /**
     * A member appears once per view with its own id; the copies share one base member.
     */
    private long viewId;
    private int level;
    private String longNumber;
    private String desc;
    /**
     * True only when the stored enable value is the string "1".
     */
    private boolean enable;
    /**
     * Read by the leaf and non-leaf scopes of EpbsMemberCache.getMembers.
     */
    private boolean leaf;
    private boolean preset;
    private boolean standardYear;
    private AggoprtEnum aggoprt;
    /**
     * Holds only the base member's id and short name when read by EpbsMemberCache.
     */
    private BaseMemberBean baseMemberBean;

    /** 0 for a member with no parent. */
    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    /** 1 for the top member. */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /** The numbers from the top member down to this one, joined by the long number separator. */
    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /** A member the system created, such as a preset period. */
    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    /** A year member chosen as the standard fiscal year. */
    public boolean isStandardYear() {
        return standardYear;
    }

    public void setStandardYear(boolean standardYear) {
        this.standardYear = standardYear;
    }

    public AggoprtEnum getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(AggoprtEnum aggoprt) {
        this.aggoprt = aggoprt;
    }

    public BaseMemberBean getBaseMemberBean() {
        return baseMemberBean;
    }

    public void setBaseMemberBean(BaseMemberBean baseMemberBean) {
        this.baseMemberBean = baseMemberBean;
    }
}
