package kd.epm.epbs.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Loose conversions of the values read from maps, JSON and data objects.
 */
public final class D {
    private D() {
    }

    /** The value as text; null stays null. */
    public static String s(Object o) {
        return o == null ? null : o.toString();
    }

    /** The value as a long; null and blank text give 0. */
    public static long l(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        String s = o == null ? "" : o.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    /** The value as an int; null and blank text give 0. */
    public static int i(Object o) {
        return (int) l(o);
    }

    /** The text with its first letter in upper case, e.g. "useRemark" gives "UseRemark". */
    public static String upperFirst(String s) {
        return s == null || s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** The value as a flag: true, a non-zero number, or the text "1", "true" or "Y" (any case). */
    public static boolean x(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue() != 0;
        }
        String s = o == null ? "" : o.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "Y".equalsIgnoreCase(s);
    }

    /** The text as a date, "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null and blank text give null, other text throws. */
    public static Date t(String s) {
        String text = s == null ? "" : s.trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
            format.setLenient(false);
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
