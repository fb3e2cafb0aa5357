// Stand-in of the host platform's trace id helper, written for this project: trace ids are 64-bit numbers written
// in hex.
package kd.bos.trace.util;

public final class TraceIdUtil {
    private TraceIdUtil() {
    }

    /** The number the hex trace id stands for, e.g. "ff" gives 255; all 16 hex digits may be used. */
    public static long hexToId(String hex) {
        return Long.parseUnsignedLong(hex, 16);
    }
}
