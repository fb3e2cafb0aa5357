// Stand-in of the host platform's data writer, written for this project: saves objects through the ORM stand-in.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.OrmStore;

public final class BusinessDataWriter {
    private BusinessDataWriter() {
    }

    /** Saves the objects, all of the given type. */
    public static Object[] save(DynamicObjectType type, DynamicObject[] objects) {
        return OrmStore.save(objects);
    }
}
