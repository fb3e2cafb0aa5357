package kd.epm.epbs.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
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

    /** The date as an OLE Automation date: days since 1899-12-30 00:00 (local time), the time as the fraction. */
    public static double convertToOADate(Date date) {
        LocalDateTime time = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        return ChronoUnit.MILLIS.between(LocalDateTime.of(1899, 12, 30, 0, 0), time) / 86_400_000d;
    }
}
