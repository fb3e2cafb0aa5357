package kd.epm.epbs.common.util;

import kd.bos.db.DB;

public final class GlobalIdUtil {
    private GlobalIdUtil() {
    }

    /** A new id, unique across all tables. */
    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    /** A new id as text, unique across all tables. */
    public static String genStringId() {
        return String.valueOf(DB.genGlobalLongId());
    }
}
