package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/**
 * A dimension of a model as stored in epbs_dimension.
 */
public class DimensionBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private String number;
    private String noneMemberNumber;
    private long dimTypeId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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
