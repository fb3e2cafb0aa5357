// Stand-in of the host platform's operation log service, written for this project: entries are kept in memory, in order.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;

public final class LogServiceHelper {
    private static final List<AppLogInfo> LOGS = Collections.synchronizedList(new ArrayList<>());

    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo logInfo) {
        LOGS.add(logInfo);
    }

    /** A copy of the entries written so far, oldest first. */
    public static List<AppLogInfo> getLogs() {
        synchronized (LOGS) {
            return new ArrayList<>(LOGS);
        }
    }
}
