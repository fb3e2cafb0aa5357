package kd.epm.epbs.common.cache.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.epbs.common.cache.ICache;

/**
 * Makes the module's caches.
 */
public final class CacheGenFactory {
    private static final ICache<String, Object> COMMON = new ICache<String, Object>() {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public void put(String key, Object value) {
            values.put(key, value);
        }

        @Override
        public Object getIfPresent(String key) {
            return values.get(key);
        }

        @Override
        public void invalidateByKey(String key) {
            values.remove(key);
        }
    };

    private CacheGenFactory() {
    }

    /** The in-memory cache shared by the whole JVM. */
    public static ICache<String, Object> getCommonCache() {
        return COMMON;
    }
}
