package kd.epm.epbs.common.cache.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.epm.epbs.common.cache.ICache;

/**
 * An in-memory cache of values by string key, shared by the whole JVM.
 */
public class CommonCache implements ICache<String, Object> {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    /**
     * The cached value of the key; on a miss the loader's value is cached and returned. A null
     * value is not cached, so the loader runs again next time.
     */
    public Object getOrLoad(String key, Supplier<?> loader) {
        Object value = values.get(key);
        // ConcurrentHashMap holds no null values, so null here always means a miss.
        if (value == null) {
            value = loader.get();
            if (value != null) {
                // Two threads may both run the loader on a miss. putIfAbsent keeps the first value
                // stored, and both callers return that one.
                Object prev = values.putIfAbsent(key, value);
                if (prev != null) {
                    value = prev;
                }
            }
        }
        return value;
    }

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

    /** Drops every key that starts with the prefix, e.g. "A1|" drops "A1|0" and "A1|5". */
    public void invalidateStartsWithKey(String prefix) {
        values.keySet().removeIf(k -> k.startsWith(prefix));
    }
}
