package kd.epm.epbs.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.epm.epbs.common.util.RequestContextUtil;

/**
 * The module's shared thread pool for background work.
 */
public final class EpbsThreadPools {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final ExecutorService COMMON = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "epbs-common-" + COUNT.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private EpbsThreadPools() {
    }

    /** Runs the work on the common pool under the caller's request context. */
    public static void commonExecute(Runnable work) {
        RequestContext ctx = RequestContext.get();
        COMMON.execute(() -> RequestContextUtil.runWithCtx(ctx, c -> work.run()));
    }
}
