// Stand-in of the host platform's permission constants, written for this project.
package kd.bos.permission.cache.constant;

public final class PermHelperConst {
    /** Rows written per batch insert. */
    public static final int SQL_INSERT_BATCH_NUM_5000 = 5000;

    private PermHelperConst() {
    }
}
