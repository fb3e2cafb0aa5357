// Stand-in of the host platform's in-memory span, written for this project: a traced piece of work whose time is
// logged (java.util.logging, level FINE) when it closes.
package kd.bos.trace.tracer;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class MemSpanTrace implements AutoCloseable {
    private static final Logger LOG = Logger.getLogger(MemSpanTrace.class.getName());
    private final String name;
    private final long start = System.currentTimeMillis();

    private MemSpanTrace(String name) {
        this.name = name;
    }

    public static MemSpanTrace create(String type, String name) {
        return new MemSpanTrace(type + "." + name);
    }

    @Override
    public void close() {
        LOG.log(Level.FINE, () -> name + " cost " + (System.currentTimeMillis() - start) + "ms");
    }
}
