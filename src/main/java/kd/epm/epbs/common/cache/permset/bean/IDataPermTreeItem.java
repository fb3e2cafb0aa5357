package kd.epm.epbs.common.cache.permset.bean;

/**
 * What a role grants on one model and rule group, as cached; the version is the role's version it was read at.
 */
public interface IDataPermTreeItem {
    /**
     * Every cached form carries this, whether it holds rows, permission classes or nothing.
     */
    long getVersion();
}
