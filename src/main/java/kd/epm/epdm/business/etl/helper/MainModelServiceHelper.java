/*
 * Finds the database-link configuration that the other helpers build data sources from. It looks
 * the link up by number, or uses the "self" link of source app "epm" when no number is given, and
 * rejects links whose state is not "S".
 */
package kd.epm.epdm.business.etl.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class MainModelServiceHelper {
    private static final String ISC_DATABASE_LINK = "isc_database_link";

    /**
     * getLink
     *
     * @param number : number
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public static DynamicObject getLink(String number) {
        QFilter qFilter;
        // An empty or null number selects the default link: database_type "self" and source_app
        // "epm".
        if (StringUtils.isEmpty(number)) {
            qFilter = new QFilter("database_type", QCP.equals, "self").and(new QFilter("source_app", QCP.equals, "epm"));
        } else {
            qFilter = new QFilter("number", QCP.equals, number);
        }

        // Only id and number are queried first; no match returns null, and a match is then loaded
        // in full.
        DynamicObject cfg = QueryServiceHelper.queryOne(ISC_DATABASE_LINK, "id,number", new QFilter[]{qFilter});
        if (null == cfg) {
            return null;
        }
        cfg = BusinessDataServiceHelper.loadSingle(cfg.get("id"), ISC_DATABASE_LINK);

        // State is compared ignoring case, so "s" also passes; the error names the number
        // argument, which is empty for the default link.
        if (!"S".equalsIgnoreCase(cfg.getString("state"))) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("数据链接[%1$s]状态不可用。", "MainModelServiceHelper_1", "epm-epbs-business"),
                    number));
        }
        return cfg;
    }
}
