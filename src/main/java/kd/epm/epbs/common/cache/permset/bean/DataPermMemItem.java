package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

/**
 * One member of a data-permission row: the member's id, its dimension, the entity it is kept in and the scope
 * (which of its relatives the row also covers).
 */
public class DataPermMemItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long memId;
    private final String dimNum;
    private final String entityNumber;
    private final int scope;

    /**
     * All fields are final and set only here, so an item does not change once built; scope is kept
     * as the int passed, not checked.
     */
    public DataPermMemItem(long memId, String dimNum, String entityNumber, int scope) {
        this.memId = memId;
        this.dimNum = dimNum;
        this.entityNumber = entityNumber;
        this.scope = scope;
    }

    public long getMemId() {
        return memId;
    }

    public String getDimNum() {
        return dimNum;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public int getScope() {
        return scope;
    }
}
