package kd.epm.epbs.common.cache.helper;

import java.util.function.Supplier;

/**
 * Entry point to the module's shared caches.
 */
public final class GlobalCacheServiceHelper {
    /**
     * One per class loader, created when the class loads. Entries stay until invalidated; there is
     * no size limit or expiry.
     */
    private static final CommonCache COMMON_CACHE = new CommonCache();

    private GlobalCacheServiceHelper() {
    }

    public static CommonCache getCommonCache() {
        return COMMON_CACHE;
    }

    /** The common cache's value of the key, loaded and kept on a miss (see CommonCache.getOrLoad). */
    public static Object getOrLoadFromCommonCache(String key, Supplier<?> loader) {
        return COMMON_CACHE.getOrLoad(key, loader);
    }
}
