// Stand-in of the host platform's permission SQL helper, written for this project.
package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class SqlUtil {
    private SqlUtil() {
    }

    /** Runs the insert once per parameter row, batchSize rows at a time, in the calling thread. */
    public static void syncInsert(List<Object[]> params, String sql, int batchSize, DBRoute route, boolean inTx) {
        for (int from = 0; from < params.size(); from += batchSize) {
            DB.executeBatch(route, sql, params.subList(from, Math.min(params.size(), from + batchSize)));
        }
    }
}
