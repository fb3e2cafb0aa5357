// Stand-in of the host platform's thread cache, written for this project: values kept for the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static boolean exists(String key) {
        return VALUES.get().containsKey(key);
    }

    /** The value kept under key, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        return (T) VALUES.get().get(key);
    }

    /** The value kept under key; when there is none, the supplier's value is kept and returned (null is not kept). */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        Map<String, Object> values = VALUES.get();
        Object value = values.get(key);
        if (value == null) {
            value = supplier.get();
            if (value != null) {
                values.put(key, value);
            }
        }
        return (T) value;
    }
}
