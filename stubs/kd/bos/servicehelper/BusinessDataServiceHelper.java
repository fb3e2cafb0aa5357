// Stand-in of the host platform's data-object service, written for this project: whole objects from the ORM stand-in.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(OrmStore.type(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return OrmStore.loadOne(entityName, pk);
    }

    /** The first object that matches; the whole object is read whatever fields are named. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<Object> ids = OrmStore.queryIds(entityName, filters);
        return ids.isEmpty() ? null : OrmStore.load(entityName, Collections.singletonList(ids.get(0)))[0];
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return OrmStore.load(entityName, OrmStore.queryIds(entityName, filters));
    }
}
