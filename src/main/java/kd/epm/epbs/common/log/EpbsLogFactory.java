package kd.epm.epbs.common.log;

import kd.bos.logging.LogFactory;

/**
 * Hands out the module's loggers.
 */
public final class EpbsLogFactory {
    private EpbsLogFactory() {
    }

    /** A logger whose infoEnd adds the time since startWatch. */
    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        // Timing is on by default.
        return getWatchLogInstance(true, clazz);
    }

    /**
     * @param watch whether infoEnd adds the time since startWatch
     */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        // A new logger on each call, so separate callers never share a start time.
        return new WatchLogger(LogFactory.getLog(clazz), watch);
    }
}
