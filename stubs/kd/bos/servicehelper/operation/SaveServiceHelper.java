// Stand-in of the host platform's save service, written for this project: writes objects through the ORM stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.OrmStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return OrmStore.save(dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities.length];
        System.arraycopy(dataEntities, 0, objects, 0, objects.length);
        return OrmStore.save(objects);
    }

    /** Writes a stored object's values back. */
    public static void update(DynamicObject dataEntity) {
        OrmStore.save(new DynamicObject[] {dataEntity});
    }

    /** Writes stored objects' values back. */
    public static void update(DynamicObject[] dataEntities) {
        OrmStore.save(dataEntities);
    }

    /** The stand-in keeps no entity cache, so there is nothing to clear. */
    public static void clearDataEntityCache(String entityName) {
    }
}
