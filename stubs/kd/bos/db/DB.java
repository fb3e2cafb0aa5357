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

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return H2Database.query(sql, params);
    }

    /** Runs the query and hands its rows to the handler; what the handler returns is the result. */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, (Object[]) null, handler);
    }

    /** Runs the query with its parameters and hands its rows to the handler; what the handler returns is the result. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return H2Database.run(con -> {
            try (java.sql.PreparedStatement ps = con.prepareStatement(sql)) {
                H2Database.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (RuntimeException | java.sql.SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        });
    }

    /** Runs the query with the parameters' values bound in order (null: none) and hands its rows to the handler. */
    public static <T> T query(DBRoute route, String sql, kd.bos.dataentity.SqlParameter[] params, ResultSetHandler<T> handler) {
        Object[] values = params == null ? null : new Object[params.length];
        for (int i = 0; values != null && i < values.length; i++) {
            values[i] = params[i].getValue();
        }
        return query(route, sql, values, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    /** count new ids for rows of the table. */
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = H2Database.nextId();
        }
        return ids;
    }

    /** count new ids for rows of the table, as text. */
    public static String[] genStringIds(String table, int count) {
        long[] ids = genLongIds(table, count);
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = String.valueOf(ids[i]);
        }
        return texts;
    }

    /** The table's column names, lower case, in table order. */
    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new ArrayList<>();
        getFieldInfo(route, table).forEach(f -> names.add(f.getFieldName()));
        return names;
    }

    /** The table's columns, in table order. */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        return H2Database.run(con -> {
            List<FieldInfo> fields = new ArrayList<>();
            try (ResultSet rs = con.getMetaData().getColumns(null, null, table.toUpperCase(Locale.ROOT), null)) {
                while (rs.next()) {
                    fields.add(new FieldInfo(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT),
                            java.sql.JDBCType.valueOf(rs.getInt("DATA_TYPE")).getName(), rs.getInt("COLUMN_SIZE")));
                }
            }
            return fields;
        });
    }

    /** The table's primary key columns, lower case, in key order. */
    public static List<String> getPrimaryKeys(DBRoute route, String table) {
        return H2Database.run(con -> {
            java.util.TreeMap<Integer, String> keys = new java.util.TreeMap<>();
            try (ResultSet rs = con.getMetaData().getPrimaryKeys(null, null, table.toUpperCase(Locale.ROOT))) {
                while (rs.next()) {
                    keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                }
            }
            return new ArrayList<>(keys.values());
        });
    }

    /** Runs the statement once per parameter row; returns the counts of rows changed. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = H2Database.update(sql, params.get(i));
        }
        return counts;
    }

    /** A new id for a row of the table whose key is text. */
    public static String genStringId(String table) {
        return String.valueOf(H2Database.nextId());
    }

    public static long genGlobalLongId() {
        return H2Database.nextId();
    }

    /** count new ids, unique across all tables. */
    public static long[] genGlobalLongIds(int count) {
        return genLongIds(null, count);
    }
}
