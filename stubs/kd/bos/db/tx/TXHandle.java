// Stand-in of the host platform's transaction handle, written for this project.
package kd.bos.db.tx;

import java.sql.Connection;

public class TXHandle implements AutoCloseable {
    private final Connection owned;
    private boolean rollback;
    private Connection suspended;
    private Boolean suspendedRollback;

    TXHandle(Connection owned) {
        this.owned = owned;
    }

    /** A transaction of its own; the suspended one goes back on the thread when this one is closed. */
    TXHandle(Connection owned, Connection suspended, Boolean suspendedRollback) {
        this(owned);
        this.suspended = suspended;
        this.suspendedRollback = suspendedRollback;
    }

    public void markRollback() {
        rollback = true;
        TX.markOuterRollback();
    }

    @Override
    public void close() {
        if (owned != null) {
            TX.finish(owned, !rollback && !TX.outerRollbackMarked());
        }
        TX.resume(suspended, suspendedRollback);
    }
}
