// Stand-in of the host platform's thread cache, written for this project: values kept for the current request on
// its thread; a new request context set on the thread starts a new request, with nothing kept.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<Object> REQUEST = new ThreadLocal<>();

    private ThreadCache() {
    }

    private static Map<String, Object> values() {
        Object request = kd.bos.context.RequestContext.get();
        if (REQUEST.get() != request) {
            VALUES.get().clear();
            REQUEST.set(request);
        }
        return VALUES.get();
    }

    public static void put(String key, Object value) {
        values().put(key, value);
    }

    public static boolean exists(String key) {
        return values().containsKey(key);
    }

    public static void remove(String key) {
        values().remove(key);
    }

    /** The value kept under key, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        return (T) values().get(key);
    }

    /** The value kept under key; when there is none, the supplier's value is kept and returned (null is not kept). */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<?> supplier) {
        Map<String, Object> values = values();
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
