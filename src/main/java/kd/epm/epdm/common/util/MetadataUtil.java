package kd.epm.epdm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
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

    /** The route of a data model's table: the part of its number after "@", else the route of the model's entity. */
    public static DBRoute getDBRoute(DynamicObject model) {
        String number = model.getString("number");
        int at = number == null ? -1 : number.indexOf('@');
        return at < 0 ? getDBRoute(model.getDataEntityType().getName()) : new DBRoute(number.substring(at + 1));
    }

    /** Every property of the entity, by name, with its column (null for one with no column of its own). */
    public static Map<String, String> getAllProperties(String entityName) {
        Map<String, String> properties = new LinkedHashMap<>();
        for (IDataEntityProperty p : MetadataServiceHelper.getDataEntityType(entityName).getProperties()) {
            properties.put(p.getName(), p.getAlias());
        }
        return properties;
    }
}
