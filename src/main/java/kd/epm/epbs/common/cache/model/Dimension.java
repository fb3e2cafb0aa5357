package kd.epm.epbs.common.cache.model;

import java.io.Serializable;

/**
 * A dimension of a model: its number and the entity that holds its members.
 */
public class Dimension implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String number;
    /**
     * Only the number of the members' entity is held here, not the members themselves.
     */
    private final String memberModel;

    public Dimension(String number, String memberModel) {
        this.number = number;
        this.memberModel = memberModel;
    }

    public String getNumber() {
        return number;
    }

    /** The entity of the dimension's members (fields number, name, model). */
    public String getMemberModel() {
        return memberModel;
    }
}
