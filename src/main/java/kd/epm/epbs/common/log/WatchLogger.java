package kd.epm.epbs.common.log;

import kd.bos.logging.Log;

/**
 * A logger that can time a piece of work: startWatch marks the start on this thread, and infoEnd
 * logs the message with the milliseconds since then.
 */
public class WatchLogger {
    private final Log log;
    private final boolean watch;
    /**
     * Per thread, so threads timing work with one logger don't overwrite each other's start.
     */
    private final ThreadLocal<Long> start = new ThreadLocal<>();

    WatchLogger(Log log, boolean watch) {
        this.log = log;
        this.watch = watch;
    }

    public void startWatch() {
        start.set(System.currentTimeMillis());
    }

    /** Logs the message; when watching and started, followed by the time spent, e.g. "load, cost 12ms". */
    public void infoEnd(String msg) {
        Long begin = start.get();
        // Cleared on every call, so a second infoEnd without startWatch logs no time, and the
        // thread keeps no value.
        start.remove();
        // When not watching, the message is logged alone, but the start is still cleared.
        log.info(watch && begin != null ? msg + ", cost " + (System.currentTimeMillis() - begin) + "ms" : msg);
    }

    public void info(String msg) {
        log.info(msg);
    }

    public void error(String msg) {
        log.error(msg);
    }

    public void error(Throwable t) {
        log.error(t);
    }

    public void error(String msg, Throwable t) {
        log.error(msg, t);
    }
}
