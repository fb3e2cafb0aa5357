package kd.epm.epbs.common.util;

import java.util.concurrent.atomic.AtomicLong;

import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

/**
 * Version stamps kept in the app's shared cache, by key: a cache built from data keeps the stamp it was built
 * at and is stale once the stamp moves on. Stamps only grow, one per update, even within a millisecond.
 */
public final class SyncCacheUtil {
    /**
     * The counter belongs to this JVM, so stamps from different servers order only by their
     * clocks.
     */
    private static final AtomicLong LAST = new AtomicLong();

    private SyncCacheUtil() {
    }

    /** The key's stamp; 0 when it has none. */
    public static long getTimeFromAppCache(String key) {
        Object time = GlobalCacheServiceHelper.getCommonCache().getOrLoad(key, () -> null);
        // This assumes the cache holds a Long under the key.
        return time == null ? 0L : (Long) time;
    }

    /** The key's stamp; a new one is set when it has none. */
    public static long getOrCreateAppCacheTime(String key) {
        return (Long) GlobalCacheServiceHelper.getCommonCache().getOrLoad(key, SyncCacheUtil::next);
    }

    /** Moves the key's stamp on, so what was built at the old one is stale. */
    public static void updateAppCacheTime(String key) {
        // Dropping the key first makes getOrLoad store a new stamp instead of handing back the old
        // one.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(key);
        GlobalCacheServiceHelper.getCommonCache().getOrLoad(key, SyncCacheUtil::next);
    }

    private static long next() {
        // With last at 1000 and the clock at 1000, the stamp is 1001. A clock that steps back
        // still gives last + 1.
        return LAST.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }
}
