// Stand-in of the host platform's database service, written for this project: one H2 in-memory database per JVM
// behind every route, with the connection of the thread's open transaction, if any, used for every statement.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import org.h2.jdbcx.JdbcConnectionPool;

public final class H2Database {
    private static final JdbcConnectionPool POOL = JdbcConnectionPool.create(
            "jdbc:h2:mem:epm;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;LOCK_TIMEOUT=10000", "sa", "");
    private static final ThreadLocal<Connection> TX_CONNECTION = new ThreadLocal<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    static {
        // the platform's catalog view of the tables' columns, names in lower case
        ddl("CREATE VIEW IF NOT EXISTS KSQL_USERCOLUMNS AS SELECT LOWER(TABLE_NAME) AS KSQL_COL_TABNAME,"
                + " LOWER(COLUMN_NAME) AS KSQL_COL_NAME FROM INFORMATION_SCHEMA.COLUMNS");
    }

    private H2Database() {
    }

    public interface SqlWork<T> {
        T run(Connection con) throws SQLException;
    }

    /** Runs the work on the thread's transaction connection, or on a pooled auto-commit connection. */
    public static <T> T run(SqlWork<T> work) {
        Connection tx = TX_CONNECTION.get();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection con = POOL.getConnection()) {
                return work.run(con);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) {
                p = new java.sql.Timestamp(((java.util.Date) p).getTime());
            } else if (p instanceof Boolean) {
                p = (Boolean) p ? "1" : "0";
            }
            ps.setObject(i + 1, p);
        }
    }

    /** Opens a transaction on the thread unless one is open; returns its connection, or null when joined. */
    public static Connection beginIfNone() {
        if (TX_CONNECTION.get() != null) {
            return null;
        }
        try {
            Connection con = POOL.getConnection();
            con.setAutoCommit(false);
            TX_CONNECTION.set(con);
            return con;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Takes the thread's open transaction off the thread (null when none), so a new one can be opened beside it. */
    public static Connection suspend() {
        Connection con = TX_CONNECTION.get();
        TX_CONNECTION.remove();
        return con;
    }

    /** Puts a transaction taken off by suspend back on the thread. */
    public static void resume(Connection con) {
        if (con != null) {
            TX_CONNECTION.set(con);
        }
    }

    public static void finish(Connection con, boolean commit) {
        try {
            if (commit) {
                con.commit();
            } else {
                con.rollback();
            }
            con.setAutoCommit(true);
            con.close();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            TX_CONNECTION.remove();
        }
    }

    /** Runs a statement that changes the schema on its own connection, so that no open transaction is committed by it. */
    public static void ddl(String sql) {
        try (Connection con = POOL.getConnection(); java.sql.Statement st = con.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + " in " + sql, e);
        }
    }

    /** Reads every row of a query. */
    public static kd.bos.algo.MemoryDataSet query(String sql, Object[] params) {
        return run(con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                bind(ps, params);
                try (java.sql.ResultSet rs = ps.executeQuery()) {
                    java.sql.ResultSetMetaData md = rs.getMetaData();
                    String[] names = new String[md.getColumnCount()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = md.getColumnLabel(i + 1).toLowerCase(java.util.Locale.ROOT);
                    }
                    java.util.List<Object[]> rows = new java.util.ArrayList<>();
                    while (rs.next()) {
                        Object[] row = new Object[names.length];
                        for (int i = 0; i < names.length; i++) {
                            row[i] = rs.getObject(i + 1);
                        }
                        rows.add(row);
                    }
                    return new kd.bos.algo.MemoryDataSet(new kd.bos.algo.RowMeta(names), rows);
                }
            }
        });
    }

    /** Runs one changing statement; returns the count of rows it changed. */
    public static int update(String sql, Object[] params) {
        return run(con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }
}
