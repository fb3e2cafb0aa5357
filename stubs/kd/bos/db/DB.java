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
        // a schema change runs on its own connection, so that it does not commit the thread's open transaction
        if (params == null && sql.trim().matches("(?is)(create|alter|drop)\\s.*")) {
            H2Database.ddl(sql);
            return true;
        }
        H2Database.update(sql, params);
        return true;
    }

    /** Runs one changing statement; returns the count of rows it changed. */
    public static int update(DBRoute route, String sql, Object[] params) {
        return H2Database.update(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return H2Database.query(sql, params);
    }

    /** Runs the query and hands its rows to the handler; what the handler returns is the result. */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return H2Database.run(con -> {
            try (java.sql.PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            } catch (RuntimeException | java.sql.SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        });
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
