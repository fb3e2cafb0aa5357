// Stand-in of the host platform's log ORM, written for this project: log entities are kept like any other entity,
// in the one H2 database through the ORM stand-in.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> objects) {
        OrmStore.save(objects.toArray(new DynamicObject[0]));
    }

    /** At most limit rows that match, from row start (0 = first), in stored order. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int limit, int start) {
        DynamicObjectCollection all = OrmStore.query(entityName, selectFields, filters, null, start + limit);
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < all.size(); i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
