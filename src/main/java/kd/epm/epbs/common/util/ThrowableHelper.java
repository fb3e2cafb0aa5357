package kd.epm.epbs.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into text for logs and user tips.
 */
public final class ThrowableHelper {
    private ThrowableHelper() {
    }

    /** The full stack trace, causes included. */
    public static String toString(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * The innermost cause (the one that started it) as "class: message", followed by at most
     * maxLines of its stack frames, one per line.
     */
    public static String generateFirstThreadCauseMessageInfo(Throwable t, int maxLines) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            // For example, a wrapper around an SQLException reports the SQLException and its
            // frames.
            root = root.getCause();
        }
        // This gives "class: message", or only the class name when there is no message.
        StringBuilder sb = new StringBuilder(root.toString());
        StackTraceElement[] frames = root.getStackTrace();
        // A maxLines of 0 or less gives the "class: message" line alone. Frames start where the
        // exception was thrown.
        for (int i = 0; i < frames.length && i < maxLines; i++) {
            sb.append("\n\tat ").append(frames[i]);
        }
        return sb.toString();
    }
}
