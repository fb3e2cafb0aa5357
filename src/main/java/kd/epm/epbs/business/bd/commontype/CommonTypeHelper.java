/*
 * Builds a category-and-app filter and uses it to read the enabled epbs_commontype entries (number
 * and name), sorted by their sequence field.
 */
package kd.epm.epbs.business.bd.commontype;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonTypeHelper {
    public static QFilter getCommonQfilter(String category, String appnum) {
        QFilter qFilter = new QFilter("category", QCP.equals, category);
        qFilter.and("appnum", QCP.equals, appnum);
        return qFilter;
    }

    public static DynamicObjectCollection query(QFilter qFilter) {
        // The enable condition is added to the caller's filter itself, so that filter keeps the
        // condition after the call returns.
        qFilter.and("enable", QCP.equals, "1");
        return QueryServiceHelper.query("epbs_commontype", "number,name", qFilter.toArray(), "sequence");
    }
}
