package kd.epm.epdm.common.database;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.epm.epdm.common.enums.DBTypeEnum;

/**
 * Data sources of data links, and the queries run on them.
 */
public final class DbQueryUtils {
    private DbQueryUtils() {
    }

    /**
     * The data source of a data link (isc_database_link) under the route; null when there is no link or it reaches a
     * database this app cannot connect to (only the platform's own, "self", is reachable here).
     */
    public static AbsDataSource getDataSource(DynamicObject cfg, String dbRoute) {
        // The type is compared without regard to case. A missing link or any other type gives
        // null, so callers must check for it.
        if (cfg == null || !DBTypeEnum.SELF.name().equalsIgnoreCase(cfg.getString("database_type"))) {
            return null;
        }
        // Only the link's type is read; the route comes from the argument.
        return new DBRouteDataSource(new DBRoute(dbRoute));
    }

    /**
     * "SELECT fields FROM table" followed by where, group by and order by as given (each with its own keyword, or
     * empty); with size above 0, only the page-th run of size rows (pages count from 1).
     */
    public static String buildSelectSQl(AbsDataSource ds, String table, String fields, String where, String groupBy,
            String order, int size, int page) {
        StringBuilder sql = new StringBuilder("SELECT ").append(fields).append(" FROM ").append(table);
        for (String part : new String[] {where, groupBy, order}) {
            // Null and blank parts are skipped; the others are trimmed and joined by single
            // spaces.
            if (part != null && !part.trim().isEmpty()) {
                sql.append(' ').append(part.trim());
            }
        }
        if (size > 0) {
            // Example: size 20, page 3 gives OFFSET 40 ROWS FETCH NEXT 20 ROWS ONLY. A page of 0
            // or less counts as page 1, and the long cast keeps page times size from overflowing
            // int.
            sql.append(" OFFSET ").append((long) Math.max(page - 1, 0) * size).append(" ROWS FETCH NEXT ").append(size)
                    .append(" ROWS ONLY");
        }
        return sql.toString();
    }

    /** The rows of the query, keyed by column label, lower-cased when asked. */
    public static List<Map<String, Object>> select(AbsDataSource ds, String sql, boolean lowerCaseKeys) {
        List<Map<String, Object>> rows = ds.query(sql, null);
        // Without lowerCaseKeys, the rows are returned as the source gave them.
        if (!lowerCaseKeys) {
            return rows;
        }
        return rows.stream().map(row -> {
            Map<String, Object> lower = new LinkedHashMap<>();
            // LinkedHashMap keeps column order. Labels that differ only in case collapse into one
            // key, and the later one wins.
            row.forEach((k, v) -> lower.put(k.toLowerCase(Locale.ROOT), v));
            return lower;
        }).collect(Collectors.toList());
    }
}
