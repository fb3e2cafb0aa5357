package kd.epm.epbs.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time texts.
 */
public final class DateTimeUtils {
    private DateTimeUtils() {
    }

    /** The date as "yyyy-MM-dd HH:mm:ss". */
    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
