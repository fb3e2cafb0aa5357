// Stand-in of the host platform's transaction handle, written for this project.
package kd.bos.db.tx;

import java.sql.Connection;

public class TXHandle implements AutoCloseable {
    private final Connection owned;
    private boolean rollback;

    TXHandle(Connection owned) {
        this.owned = owned;
    }

    public void markRollback() {
        rollback = true;
        TX.markOuterRollback();
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (owned != null) {
            TX.finish(owned, !rollback && !TX.outerRollbackMarked());
        }
    }
}
