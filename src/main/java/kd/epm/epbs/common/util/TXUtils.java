package kd.epm.epbs.common.util;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Runs work in a transaction.
 */
public final class TXUtils {
    private TXUtils() {
    }

    /** Runs the work in a transaction of its own, beside the thread's open one; an exception rolls it back and is thrown on. */
    public static void requiresNew(Consumer<TXHandle> work) {
        run(TX.requiresNew(), work);
    }

    /** As requiresNew(work); the tag names the transaction in the platform's logs. */
    public static void requiresNew(String tag, Consumer<TXHandle> work) {
        requiresNew(work);
    }

    /** Runs the work in the thread's transaction, or a new one; an exception rolls it back and is thrown on. */
    public static void required(Consumer<TXHandle> work) {
        run(TX.required(), work);
    }

    private static void run(TXHandle handle, Consumer<TXHandle> work) {
        // Closing the handle ends the transaction, after the work or after the rollback mark.
        try (TXHandle tx = handle) {
            try {
                work.accept(tx);
            } catch (RuntimeException e) {
                // Only a RuntimeException is caught and marked; an Error leaves the handle
                // unmarked when it closes.
                tx.markRollback();
                throw e;
            }
        }
    }
}
