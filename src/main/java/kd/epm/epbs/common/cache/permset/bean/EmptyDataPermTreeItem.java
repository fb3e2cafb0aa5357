package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

/**
 * Marks that a role grants nothing on a model and rule group, so the rows are not read again.
 */
public class EmptyDataPermTreeItem implements IDataPermTreeItem, Serializable {
    private static final long serialVersionUID = 1L;
    private final long version;

    /**
     * Carries only the version, so it can be checked for age like an item with rows.
     */
    public EmptyDataPermTreeItem(long version) {
        this.version = version;
    }

    @Override
    public long getVersion() {
        return version;
    }
}
