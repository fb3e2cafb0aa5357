// Stand-in of the host platform's SQL access, written for this project: runs the given SQL on the one H2 database.
package kd.bos.db;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;

public final class DB {
    private DB() {
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        H2Database.update(sql, params);
        return true;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return H2Database.query(sql, params);
    }

    /** The table's column names, lower case, in table order. */
    public static List<String> getColumnNames(DBRoute route, String table) {
        return H2Database.run(con -> {
            List<String> names = new ArrayList<>();
            try (ResultSet rs = con.getMetaData().getColumns(null, null, table.toUpperCase(Locale.ROOT), null)) {
                while (rs.next()) {
                    names.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                }
            }
            return names;
        });
    }

    public static long genGlobalLongId() {
        return H2Database.nextId();
    }
}
