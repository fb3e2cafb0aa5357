package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The permission classes a role grants on one model: permission class id to its permval.
 */
public class PermClassTreeItem implements IDataPermTreeItem, Serializable {
    private static final long serialVersionUID = 1L;
    private final long version;
    /**
     * A plain HashMap: fill the item before sharing it between threads.
     */
    private final Map<Long, Integer> data = new HashMap<>();

    public PermClassTreeItem(long version) {
        this.version = version;
    }

    @Override
    public long getVersion() {
        return version;
    }

    /**
     * A later row for the same permission class replaces the earlier permval.
     */
    public void addRecordRow(long permClass, int permval) {
        data.put(permClass, permval);
    }

    public Map<Long, Integer> getData() {
        return data;
    }
}
