// Stand-in of the host platform's trace settings, written for this project: a trace type is on unless the system
// property trace.<type>.enable is "false".
package kd.bos.trace;

public final class TraceConfig {
    private TraceConfig() {
    }

    public static boolean isTypeEnable(String type) {
        return !"false".equals(System.getProperty("trace." + type + ".enable"));
    }
}
