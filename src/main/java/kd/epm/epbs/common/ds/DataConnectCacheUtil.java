package kd.epm.epbs.common.ds;

import java.util.List;

import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

/**
 * The cached connections of the OLAP data sources (epbs_datasource), kept in the module's common
 * cache under KEY_PREFIX + data source id.
 */
public final class DataConnectCacheUtil {
    /** Cache key prefix of a data source's connection, e.g. "epbs_datasource|1001". */
    public static final String KEY_PREFIX = "epbs_datasource|";

    private DataConnectCacheUtil() {
    }

    /**
     * True when the module runs in unit-test mode (system property "epbs.unittest"), where the other apps'
     * services are not there to call.
     */
    public static boolean isUnittest() {
        // Boolean.getBoolean is true only when the property is "true" in any case; unset or any
        // other text gives false.
        return Boolean.getBoolean("epbs.unittest");
    }

    /** Drops the cached connections of the data sources, so the next use reads them again. */
    public static void clearDataSourceCache(List<Long> dataSourceIds) {
        // A null list throws NullPointerException; a null id gives the key "epbs_datasource|null".
        for (Long id : dataSourceIds) {
            GlobalCacheServiceHelper.getCommonCache().invalidateByKey(KEY_PREFIX + id);
        }
    }
}
