// Stand-in of the host platform's id service, written for this project: ids from the one H2 database's sequence.
package kd.bos.id;

import kd.bos.db.DB;

public final class IDService {
    private static final IDService INSTANCE = new IDService();

    private IDService() {
    }

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return DB.genGlobalLongId();
    }
}
