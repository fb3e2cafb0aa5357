// Stand-in of the host platform's database id service, written for this project: ids from the one H2 database.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    /** New ids for rows of the entity. */
    public static long[] genLongIds(String entityName, int count) {
        return DB.genLongIds(entityName, count);
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static String genStringId() {
        return String.valueOf(DB.genGlobalLongId());
    }
}
