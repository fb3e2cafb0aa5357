package kd.epm.epbs.common.util;

import java.util.function.Consumer;

import kd.bos.context.RequestContext;

/**
 * Runs work under a given request context.
 */
public final class RequestContextUtil {
    private RequestContextUtil() {
    }

    /** Sets ctx on this thread, runs the work with it, then puts back the thread's own context. */
    public static void runWithCtx(RequestContext ctx, Consumer<RequestContext> work) {
        RequestContext old = RequestContext.get();
        RequestContext.set(ctx);
        try {
            work.accept(ctx);
        } finally {
            // Restoring in finally keeps ctx from staying on the thread when the work throws.
            RequestContext.set(old);
        }
    }
}
