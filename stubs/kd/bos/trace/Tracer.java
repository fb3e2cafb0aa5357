// Stand-in of the host platform's tracer, written for this project: tracing is on when the system property
// trace.enable is "true"; spans are then logged through java.util.logging.
package kd.bos.trace;

import java.util.logging.Logger;

public final class Tracer {
    static final Logger LOG = Logger.getLogger(Tracer.class.getName());

    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type + "." + name);
    }

    public static boolean isTracing() {
        return Boolean.getBoolean("trace.enable");
    }
}
