package kd.epm.epbs.common.cache.helper;

/**
 * Entry point to the module's shared caches.
 */
public final class GlobalCacheServiceHelper {
    private static final CommonCache COMMON_CACHE = new CommonCache();

    private GlobalCacheServiceHelper() {
    }

    public static CommonCache getCommonCache() {
        return COMMON_CACHE;
    }
}
