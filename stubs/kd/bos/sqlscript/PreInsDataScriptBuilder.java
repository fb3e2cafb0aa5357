// Stand-in of the host platform's preset-data script builder, written for this project: reads the rows of a table
// and writes into the map's "sql" entry one DELETE statement for those rows, then one INSERT statement per row.
package kd.bos.sqlscript;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.db.H2Database;

public class PreInsDataScriptBuilder {
    /** The last two arguments are not used. */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String whereFilter,
                                                  Object pkField, Object options) {
        String where = whereFilter == null || whereFilter.trim().isEmpty() ? "" : " WHERE " + whereFilter;
        String[] names = fields.split(",");
        StringBuilder inserts = new StringBuilder();
        for (Row row : H2Database.query("SELECT " + fields + " FROM " + table + where, null)) {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                values.add(literal(row.get(i)));
            }
            inserts.append("INSERT INTO ").append(table).append(" (").append(fields).append(") VALUES (")
                    .append(String.join(", ", values)).append(");\n");
        }
        // a script that brings rows also clears them first, so it can be run again
        String delete = inserts.length() == 0 ? "" : "DELETE FROM " + table + where + ";\n";
        Map<String, Object> result = new HashMap<>();
        result.put("sql", delete + inserts);
        return result;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "NULL";
        } else if (v instanceof Number) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
