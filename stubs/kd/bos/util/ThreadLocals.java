// Stand-in of the host platform's request-scoped thread locals, written for this project: values made through them
// live until the request on that thread ends; the platform then calls release, which closes the values that are
// AutoCloseable and drops them, so the next request on the thread starts afresh.
package kd.bos.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public final class ThreadLocals {
    private static final ThreadLocal<List<ThreadLocal<?>>> USED = ThreadLocal.withInitial(ArrayList::new);

    private ThreadLocals() {
    }

    /** A thread-local whose value is made by the supplier on the request's first get. */
    public static <T> ThreadLocal<T> create(Supplier<T> supplier) {
        return new ThreadLocal<T>() {
            @Override
            protected T initialValue() {
                USED.get().add(this);
                return supplier.get();
            }
        };
    }

    /** Ends the request on this thread: closes each value made in it that is AutoCloseable, then drops them all. */
    public static void release() {
        List<ThreadLocal<?>> used = USED.get();
        USED.remove();
        RuntimeException failure = null;
        for (ThreadLocal<?> local : used) {
            Object value = local.get();
            local.remove();
            if (value instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) value).close();
                } catch (Exception e) {
                    failure = failure == null ? new IllegalStateException("closing a request value failed", e) : failure;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
