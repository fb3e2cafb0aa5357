// Stand-in of the host platform's log factory, written for this project: loggers write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new JulLog(Logger.getLogger(name));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        private void log(Level level, String msg, Throwable t) {
            logger.log(level, msg, t);
        }

        @Override
        public void debug(String msg) {
            log(Level.FINE, msg, null);
        }

        @Override
        public void info(String msg) {
            log(Level.INFO, msg, null);
        }

        @Override
        public void info(String msg, Throwable t) {
            log(Level.INFO, msg, t);
        }

        @Override
        public void info(String format, Object... args) {
            if (logger.isLoggable(Level.INFO)) {
                log(Level.INFO, format(format, args), null);
            }
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.SEVERE, format(format, args), null);
        }

        /** Puts the arguments into the "{}" places of the format, in order. */
        private static String format(String format, Object[] args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = format.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(format, from, at).append(arg);
                from = at + 2;
            }
            return sb.append(format.substring(from)).toString();
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }

        @Override
        public void warn(String msg) {
            log(Level.WARNING, msg, null);
        }

        @Override
        public void warn(String msg, Throwable t) {
            log(Level.WARNING, msg, t);
        }

        @Override
        public void error(String msg) {
            log(Level.SEVERE, msg, null);
        }

        @Override
        public void error(String msg, Throwable t) {
            log(Level.SEVERE, msg, t);
        }

        @Override
        public void error(Throwable t) {
            log(Level.SEVERE, String.valueOf(t), t);
        }
    }
}
