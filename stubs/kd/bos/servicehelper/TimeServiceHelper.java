// Stand-in of the host platform's time service, written for this project: the time of this machine.
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeServiceHelper {
    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }

    /** The time now as the user reads it, "yyyy-MM-dd HH:mm:ss". */
    public static String formatUserNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now());
    }
}
