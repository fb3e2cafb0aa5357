package kd.epm.epbs.business.rules.support;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

/**
 * <pre>
 *     平台版本号获取
 * </pre>
 */
public class PlatFormVersionUtil {

    /**
     * <pre>
     *     版本信息获取
     * </pre>
     */
    public static String getVersionInfos() {
        // The result is cached under "platform_version" in the common cache, so the query runs
        // only when that entry is missing. An empty result is cached as "" as well.
        return (String) GlobalCacheServiceHelper.getCommonCache().getOrLoad("platform_version", () -> {
            // With the order by on fversion descending, the first row returned is the highest
            // version by text order. For example, "5.0.9" sorts above "5.0.10".
            String sql = "select fversion from t_bas_industry_version where fproductnumber = 'cosmic_bos' order by fversion desc;";
            try (DataSet dataSet = DB.queryDataSet(PlatFormVersionUtil.class.getName(),DBRoute.meta, sql)){
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    return row.getString("fversion");
                }
            }
            // Returned when no row matches the product number.
            return "";
        });
    }


}
