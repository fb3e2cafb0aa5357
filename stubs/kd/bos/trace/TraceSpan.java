// Stand-in of the host platform's trace span, written for this project: the tags of one traced piece of work.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class TraceSpan implements AutoCloseable {
    private final String name;
    private final Map<String, String> tags = new LinkedHashMap<>();
    private final long start = System.currentTimeMillis();

    TraceSpan(String name) {
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    /** Logs the span when tracing is on. */
    @Override
    public void close() {
        if (Tracer.isTracing()) {
            Tracer.LOG.info(name + " " + tags + " cost " + (System.currentTimeMillis() - start) + "ms");
        }
    }
}
