// Stand-in of the host platform's transactions, written for this project: required() joins the thread's open
// transaction or opens one on the H2 database; the outermost handle commits or rolls back on close.
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.db.H2Database;

public final class TX {
    private static final ThreadLocal<Boolean> ROLLBACK = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle(H2Database.beginIfNone());
    }

    /** Opens a transaction of its own, beside the thread's open one, which goes on when this one is closed. */
    public static TXHandle requiresNew() {
        Connection suspended = H2Database.suspend();
        Boolean suspendedRollback = ROLLBACK.get();
        ROLLBACK.remove();
        return new TXHandle(H2Database.beginIfNone(), suspended, suspendedRollback);
    }

    /** As requiresNew(); the name tags the transaction in the platform's logs. */
    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    static void resume(Connection suspended, Boolean suspendedRollback) {
        H2Database.resume(suspended);
        if (suspendedRollback != null) {
            ROLLBACK.set(suspendedRollback);
        }
    }

    static void markOuterRollback() {
        ROLLBACK.set(Boolean.TRUE);
    }

    static boolean outerRollbackMarked() {
        return Boolean.TRUE.equals(ROLLBACK.get());
    }

    static void finish(Connection con, boolean commit) {
        ROLLBACK.remove();
        H2Database.finish(con, commit);
    }
}
