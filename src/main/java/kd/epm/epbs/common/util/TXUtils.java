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

    /** Runs the work in the thread's transaction, or a new one; an exception rolls it back and is thrown on. */
    public static void required(Consumer<TXHandle> work) {
        try (TXHandle tx = TX.required()) {
            try {
                work.accept(tx);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
