// Stand-in of the host platform's delete service, written for this project: deletes through the ORM stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return OrmStore.delete(entityName, filters);
    }
}
