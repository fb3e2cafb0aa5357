// Stand-in of the host platform's query service, written for this project: flat rows from the ORM stand-in.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** The same flat rows as query, as a data set whose columns are the selected fields (or their "as" names). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection rows = OrmStore.query(entityName, selectFields, filters, orderBys, -1);
        List<String> names = new ArrayList<>();
        rows.getDynamicObjectType().getProperties().forEach(p -> names.add(p.getName()));
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] v = new Object[names.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(names.get(i));
            }
            values.add(v);
        }
        return new MemoryDataSet(new RowMeta(names.toArray(new String[0])), values);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return OrmStore.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return OrmStore.query(entityName, selectFields, filters, orderBys, -1);
    }

    /** The first top rows that match, in the given order; top -1 gives all of them. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return OrmStore.query(entityName, selectFields, filters, orderBys, top);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !OrmStore.query(entityName, "id", filters, null, 1).isEmpty();
    }

    /** True when the entity has an object with the id. */
    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter[] {new QFilter("id", "=", pk)});
    }

    /** The ids of the objects that match, in the given order; top -1 gives all of them. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return OrmStore.queryIds(entityName, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = OrmStore.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
