package kd.epm.epbs.common.thread;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;

/**
 * A result computed in the background. Each step runs under the request context of the thread that set it up, on
 * a pool that grows as needed, so steps that wait for each other can not starve it.
 */
public final class EpbsFuture<T> {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "epbs-future-" + COUNT.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private final CompletableFuture<T> future;

    private EpbsFuture(CompletableFuture<T> future) {
        this.future = future;
    }

    public static <U> EpbsFuture<U> supplyAsync(Supplier<U> supplier) {
        RequestContext ctx = RequestContext.get();
        return new EpbsFuture<>(CompletableFuture.supplyAsync(() -> call(ctx, supplier), POOL));
    }

    /** Completes when all complete; exceptionally when any does. */
    public static EpbsFuture<Void> allOf(EpbsFuture<?>... futures) {
        CompletableFuture<?>[] all = new CompletableFuture<?>[futures.length];
        for (int i = 0; i < futures.length; i++) {
            all[i] = futures[i].future;
        }
        return new EpbsFuture<>(CompletableFuture.allOf(all));
    }

    /** Runs the consumer in the background on this result; skipped when this failed. */
    public EpbsFuture<Void> thenAcceptAsync(Consumer<? super T> action) {
        RequestContext ctx = RequestContext.get();
        return new EpbsFuture<>(future.thenAcceptAsync(v -> call(ctx, () -> {
            action.accept(v);
            return null;
        }), POOL));
    }

    /** Applies the function in the background to this result. */
    public <U> EpbsFuture<U> thenApplyAsync(Function<? super T, ? extends U> fn) {
        RequestContext ctx = RequestContext.get();
        return new EpbsFuture<>(future.thenApplyAsync(v -> call(ctx, () -> fn.apply(v)), POOL));
    }

    /** Combines this result with the other's when both are done. */
    public <U, V> EpbsFuture<V> thenCombine(EpbsFuture<? extends U> other, BiFunction<? super T, ? super U, ? extends V> fn) {
        RequestContext ctx = RequestContext.get();
        return new EpbsFuture<>(future.thenCombine(other.future, (a, b) -> call(ctx, () -> fn.apply(a, b))));
    }

    /** Waits for the result; a failure is thrown (unchecked, wrapped in a CompletionException). */
    public T join() {
        return future.join();
    }

    /** Runs the action when this completes normally. */
    public EpbsFuture<Void> thenRun(Runnable action) {
        RequestContext ctx = RequestContext.get();
        return new EpbsFuture<>(future.thenRun(() -> call(ctx, () -> {
            action.run();
            return null;
        })));
    }

    /** When this fails, the function turns the failure into the result. */
    public EpbsFuture<T> exceptionally(Function<Throwable, ? extends T> fn) {
        RequestContext ctx = RequestContext.get();
        return new EpbsFuture<>(future.exceptionally(ex -> call(ctx, () -> fn.apply(ex))));
    }

    private static <U> U call(RequestContext ctx, Supplier<U> work) {
        RequestContext before = RequestContext.get();
        RequestContext.set(ctx);
        try {
            return work.get();
        } finally {
            RequestContext.set(before);
        }
    }
}
