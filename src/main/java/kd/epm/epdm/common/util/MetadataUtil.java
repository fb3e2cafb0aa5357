package kd.epm.epdm.common.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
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
        // Splits at the first "@": "t_x@fi" gives route "fi". A number without "@", or a null
        // number, uses the model entity's route.
        int at = number == null ? -1 : number.indexOf('@');
        return at < 0 ? getDBRoute(model.getDataEntityType().getName()) : new DBRoute(number.substring(at + 1));
    }

    /** The entity's properties that have a column, by column in upper case; a reference wins over its id property. */
    public static Map<String, IDataEntityProperty> getAliasToProperty(String entityName) {
        Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
        for (IDataEntityProperty p : MetadataServiceHelper.getDataEntityType(entityName).getProperties()) {
            String alias = p.getAlias();
            if (alias != null && !alias.isEmpty()
                    && (p instanceof DynamicComplexProperty || !properties.containsKey(alias.toUpperCase(Locale.ROOT)))) {
                // Upper-cased with ROOT, so "fid" and "FID" share one key.
                properties.put(alias.toUpperCase(Locale.ROOT), p);
            }
        }
        return properties;
    }

    /** The names of the entity's properties that have a column, by column in upper case. */
    public static Map<String, String> getAliasToPropertyName(String entityName) {
        Map<String, String> names = new LinkedHashMap<>();
        // Keeps the column order of getAliasToProperty, which follows the metadata's property
        // order.
        getAliasToProperty(entityName).forEach((alias, p) -> names.put(alias, p.getName()));
        return names;
    }

    /** Every property of the entity, by name, with its column (null for one with no column of its own). */
    public static Map<String, String> getAllProperties(String entityName) {
        Map<String, String> properties = new LinkedHashMap<>();
        for (IDataEntityProperty p : MetadataServiceHelper.getDataEntityType(entityName).getProperties()) {
            // One entry per property name, in metadata order. The column may be null or empty.
            properties.put(p.getName(), p.getAlias());
        }
        return properties;
    }
}
