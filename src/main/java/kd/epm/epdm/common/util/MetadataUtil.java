package kd.epm.epdm.common.util;

import kd.bos.db.DBRoute;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Facts read from entity metadata.
 */
public final class MetadataUtil {
    private MetadataUtil() {
    }

    /** The database route the entity's data is stored under. */
    public static DBRoute getDBRoute(String entityName) {
        return new DBRoute(MetadataServiceHelper.getDataEntityType(entityName).getDBRouteKey());
    }
}
