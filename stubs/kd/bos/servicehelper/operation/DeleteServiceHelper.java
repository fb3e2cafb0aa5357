// Stand-in of the host platform's delete service, written for this project: deletes through the ORM stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes the objects with the ids. */
    public static int delete(IDataEntityType type, Object[] pks) {
        return pks.length == 0 ? 0 : OrmStore.delete(type.getName(), new QFilter[] {new QFilter("id", "in", pks)});
    }

    public static int delete(String entityName, QFilter[] filters) {
        return OrmStore.delete(entityName, filters);
    }
}
