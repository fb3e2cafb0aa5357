package kd.epm.epbs.common.util;

/**
 * Id checks. An id is "null" when it is missing or zero (0 is never a stored id), so 0L, "0" and
 * "" count as no id.
 */
public final class IDUtils {
    private IDUtils() {
    }

    public static boolean isNull(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        String s = id.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    public static boolean isNotNull(Object id) {
        return !isNull(id);
    }

    /** The id as a number; 0 for no id. */
    public static Long toLong(Object id) {
        return isNull(id) ? 0L : id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString().trim());
    }

    /** The id as text; "0" for no id. */
    public static String toString(Object id) {
        return String.valueOf(toLong(id));
    }
}
