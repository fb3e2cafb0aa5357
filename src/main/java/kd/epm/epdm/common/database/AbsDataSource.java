package kd.epm.epdm.common.database;

import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.epm.epdm.common.enums.DBTypeEnum;

/**
 * A database a data link reaches: the route to it, its kind, and the statements run on it.
 */
public abstract class AbsDataSource {
    /**
     * Not final: setDbRoute can point the source at another route after it is created.
     */
    private DBRoute dbRoute;

    protected AbsDataSource(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public abstract DBTypeEnum getType();

    /** True when the table is in the database; schema null means the link's own. */
    public abstract boolean tableExists(String table, String schema);

    /** Runs a statement that changes the schema. */
    public abstract void execute(String sql);

    /** Runs a changing statement with its values; returns the count of rows changed. */
    public abstract int update(String sql, Object[] params);

    /** The rows of a query, each keyed by column label. */
    public abstract List<Map<String, Object>> query(String sql, Object[] params);
}
