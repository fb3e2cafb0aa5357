// Stand-in of the host platform's base-data control service, written for this project: an org may use the base
// data it created.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** The filter of the entity's objects the org may use: those whose creating org ("createorg") it is. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
