/*
 * Carries out tableExists, execute, update and query by passing the inherited route to the
 * platform's DB calls; getType always reports SELF.
 */
package kd.epm.epdm.common.database;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epdm.common.enums.DBTypeEnum;

/**
 * The platform's own database (a "self" data link), reached through its route.
 */
public class DBRouteDataSource extends AbsDataSource {

    public DBRouteDataSource(DBRoute dbRoute) {
        super(dbRoute);
    }

    @Override
    public DBTypeEnum getType() {
        return DBTypeEnum.SELF;
    }

    /**
     * Ignores the schema; a table counts as present when the route returns any column names for
     * it.
     */
    @Override
    public boolean tableExists(String table, String schema) {
        return !DB.getColumnNames(getDbRoute(), table).isEmpty();
    }

    @Override
    public void execute(String sql) {
        DB.execute(getDbRoute(), sql);
    }

    @Override
    public int update(String sql, Object[] params) {
        return DB.update(getDbRoute(), sql, params);
    }

    @Override
    public List<Map<String, Object>> query(String sql, Object[] params) {
        // try-with-resources closes the DataSet once transDataSet has turned its rows into a list
        // of maps, even if that step throws.
        try (DataSet ds = DB.queryDataSet(getClass().getName(), getDbRoute(), sql, params)) {
            return CommonServiceHelper.transDataSet(ds);
        }
    }
}
