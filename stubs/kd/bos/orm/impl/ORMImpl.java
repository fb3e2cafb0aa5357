// Stand-in of the host platform's ORM object, written for this project: queries through the ORM stand-in and turns
// data-set rows into plain data objects.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORMImpl implements ORM {
    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int start, int count) {
        DataSet all = queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
        List<Object[]> rows = new ArrayList<>();
        int index = 0;
        for (Row row : all) {
            if (index++ >= start && rows.size() < count) {
                Object[] values = new Object[all.getRowMeta().getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                rows.add(values);
            }
        }
        return new MemoryDataSet(all.getRowMeta(), rows);
    }

    /** One object per row not read yet, with a property per column; reads the data set to its end. */
    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        String[] names = dataSet.getRowMeta().getFieldNames();
        DynamicObjectType type = new DynamicObjectType("plain");
        for (String name : names) {
            type.addProperty(new DynamicSimpleProperty(name, Object.class));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                o.set(names[i], row.get(i));
            }
            result.add(o);
        }
        return result;
    }

    @Override
    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(OrmStore.type(entityName));
    }
}
