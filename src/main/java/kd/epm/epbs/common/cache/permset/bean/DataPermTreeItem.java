/*
 * Holds the rows one role grants on a model and rule group, split by permission into read, write,
 * except and manage arrays and stamped with a version. UserDataPerm.gen builds it from its sorted
 * lists.
 */
package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

/**
 * The rows a role grants on one model and rule group, by the permission they give.
 */
public class DataPermTreeItem implements IDataPermTreeItem, Serializable {
    private static final long serialVersionUID = 1L;
    private final long version;
    private final DataPermValueItem[] read;
    private final DataPermValueItem[] write;
    private final DataPermValueItem[] except;
    private final DataPermValueItem[] manager;

    /**
     * The arrays are stored as given, not copied, so each getter returns the very array passed in.
     * gen never passes null here, but any of the four may be empty.
     */
    public DataPermTreeItem(long version, DataPermValueItem[] read, DataPermValueItem[] write,
                            DataPermValueItem[] except, DataPermValueItem[] manager) {
        this.version = version;
        this.read = read;
        this.write = write;
        this.except = except;
        this.manager = manager;
    }

    @Override
    public long getVersion() {
        return version;
    }

    public DataPermValueItem[] getRead() {
        return read;
    }

    public DataPermValueItem[] getWrite() {
        return write;
    }

    public DataPermValueItem[] getExcept() {
        return except;
    }

    public DataPermValueItem[] getManager() {
        return manager;
    }
}
