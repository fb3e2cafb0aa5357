package kd.epm.epbs.common.cache.factory;

import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

/**
 * Makes the module's caches.
 */
public final class CacheGenFactory {
    private CacheGenFactory() {
    }

    /** The in-memory cache shared by the whole JVM (GlobalCacheServiceHelper's common cache). */
    public static ICache<String, Object> getCommonCache() {
        // The same instance on every call, so all callers share one set of entries.
        return GlobalCacheServiceHelper.getCommonCache();
    }
}
