// Stand-in of the host platform's data-object service, written for this project: whole objects from the ORM stand-in.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(OrmStore.type(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return OrmStore.loadOne(entityName, pk);
    }

    /** The whole object is read whatever fields are named. */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return OrmStore.loadOne(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return OrmStore.loadOne(type.getName(), pk);
    }

    /** The first object that matches; the whole object is read whatever fields are named. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<Object> ids = OrmStore.queryIds(entityName, filters, null, -1);
        return ids.isEmpty() ? null : OrmStore.loadOne(entityName, ids.get(0));
    }

    /** The objects with the ids, in the order of the ids; ids with no object are left out. */
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return OrmStore.load(type.getName(), Arrays.asList(ids));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    /** The first object that matches; the stand-in keeps no cache, so it is read now. */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /** Whole objects that match, in the given order (e.g. "number desc"); null keeps the stored order. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return OrmStore.load(entityName, OrmStore.queryIds(entityName, filters, orderBy, -1));
    }

    /** One page of the objects that match: the page with the index (0 for the first) of pageSize objects. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize) {
        DynamicObject[] all = load(entityName, selectProperties, filters, orderBy);
        int from = Math.min(all.length, pageIndex * pageSize);
        return Arrays.copyOfRange(all, from, Math.min(all.length, from + pageSize));
    }

    /** Whole objects that match, by id, in the given order; the stand-in keeps no cache, so they are read now. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return byId(load(entityName, selectProperties, filters, orderBy));
    }

    /** The objects with the ids, by id; ids with no object are left out. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entityName) {
        return byId(OrmStore.load(entityName, Arrays.asList(ids)));
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] objects) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            byId.put(o.getPkValue(), o);
        }
        return byId;
    }
}
