package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.model.PeriodTypeEnum;

/**
 * A view of a dimension (epbs_struct_view), with the group it sits in; a period view also has its
 * kind of periods.
 */
public class ViewBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    /**
     * A primitive, so a view read without its group keeps 0 here.
     */
    private long groupId;
    /**
     * Check for null before switching on it: a switch on a null enum throws.
     */
    private PeriodTypeEnum periodTypeEnum;

    /** The view group (the view's parent). */
    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    /** The kind of periods of a period view; null for other views. */
    public PeriodTypeEnum getPeriodTypeEnum() {
        return periodTypeEnum;
    }

    public void setPeriodTypeEnum(PeriodTypeEnum periodTypeEnum) {
        this.periodTypeEnum = periodTypeEnum;
    }
}
