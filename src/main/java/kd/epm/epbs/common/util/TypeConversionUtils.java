package kd.epm.epbs.common.util;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Conversions of the cell values read back from a data model's table.
 */
public final class TypeConversionUtils {
    private TypeConversionUtils() {
    }

    /** The value as text; null stays null. */
    public static String objToString(Object obj) {
        return D.s(obj);
    }

    /** The value as a date: a date as it is, text as D.t reads it; null and blank text give null. */
    public static Date objToDate(Object obj) {
        // A value that is neither a Date nor text is read through its toString().
        return obj == null || obj instanceof Date ? (Date) obj : D.t(obj.toString());
    }

    /** The value as a decimal; null and blank text give null. */
    public static BigDecimal objToBigDecimal(Object obj) {
        if (obj == null || obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        // Trimming makes " " give null. For example, " 12.50 " gives 12.50 with its scale kept.
        String s = obj.toString().trim();
        // Text that is not a number throws NumberFormatException.
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
