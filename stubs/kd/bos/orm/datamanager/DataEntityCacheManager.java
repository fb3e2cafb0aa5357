// Stand-in of the host platform's entity cache manager, written for this project: the ORM stand-in keeps no
// entity cache, so there is nothing to drop.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    public DataEntityCacheManager(IDataEntityType type) {
    }

    /** Drops the cached objects of the type. */
    public void removeByDt() {
    }

    /** Drops the cached query results of the type. */
    public void removeByFilterDt() {
    }
}
