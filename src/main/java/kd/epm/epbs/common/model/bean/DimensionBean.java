package kd.epm.epbs.common.model.bean;

/**
 * A dimension of a model as stored in epbs_dimension.
 */
public class DimensionBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    private String noneMemberNumber;
    /**
     * A primitive, so an unread type also reads as 0, the same as no type.
     */
    private long dimTypeId;
    /**
     * Kept apart from the dimension's own number.
     */
    private String shortNumber;

    /** The short number the dimension has in cubes. */
    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    /** The number of the member that stands for "none" in this dimension. */
    public String getNoneMemberNumber() {
        return noneMemberNumber;
    }

    public void setNoneMemberNumber(String noneMemberNumber) {
        this.noneMemberNumber = noneMemberNumber;
    }

    /** The id of the dimension's type (epbs_dimtype), 0 when it has none. */
    public long getDimTypeId() {
        return dimTypeId;
    }

    public void setDimTypeId(long dimTypeId) {
        this.dimTypeId = dimTypeId;
    }
}
