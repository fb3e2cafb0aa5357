// Stand-in of the host platform's logger, written for this project.
package kd.bos.logging;

public interface Log {
    void debug(String msg);

    void info(String msg);

    void info(String msg, Throwable t);

    /** The format's "{}" are replaced by the arguments in order, e.g. ("a {} b", 1) logs "a 1 b". */
    void info(String format, Object... args);

    boolean isDebugEnabled();

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    /** As info(format, args), at error level. */
    void error(String format, Object... args);
}
