// Stand-in of the host platform's ORM entry, written for this project: queries through the ORM stand-in.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public interface ORM {
    static ORM create() {
        return new ORMImpl();
    }

    /** The matching rows as a data set whose columns are the selected fields (or their "as" names). */
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters);

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys);

    /** The rows from the start row on (0 for the first), at most count of them. */
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int start, int count);

    DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet);

    /** A new, unsaved object of the entity. */
    DynamicObject newDynamicObject(String entityName);
}
