package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

/**
 * One data-permission row: its key (the row's id) and its members, one per dimension of its rule group, in
 * the group's order.
 */
public class DataPermValueItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final DataPermMemItem[] membs;

    /**
     * membs is kept as passed, not copied. Its order has to match the group's dimension order.
     */
    public DataPermValueItem(String key, DataPermMemItem[] membs) {
        this.key = key;
        this.membs = membs;
    }

    public String getKey() {
        return key;
    }

    public DataPermMemItem[] getMembs() {
        return membs;
    }
}
