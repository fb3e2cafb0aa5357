package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/**
 * A type of dimension as stored in epbs_dimtype.
 */
public class DimTypeBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private String type;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** One of the DimTypeEnum values. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
