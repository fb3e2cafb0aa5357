package kd.epm.epbs.business.rules.support;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.business.licence.VersionService;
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
            // The order by on fversion is text order, where "5.0.9" sorts above "5.0.10", so all
            // rows are read and the highest version is picked by comparing the parts as numbers.
            String sql = "select fversion from t_bas_industry_version where fproductnumber = 'cosmic_bos' order by fversion desc;";
            try (DataSet dataSet = DB.queryDataSet(PlatFormVersionUtil.class.getName(),DBRoute.meta, sql)){
                String best = null;
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    String version = row.getString("fversion");
                    if (version != null && (best == null || VersionService.getVersionComparetor().compare(version, best) > 0)) {
                        best = version;
                    }
                }
                if (best != null) {
                    return best;
                }
            }
            // Returned when no row matches the product number.
            return "";
        });
    }


}
