package kd.epm.epdm.business.etl.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;

/** The platform's part for the data-model tests: the request context, data links, model definitions, and table rows. */
public final class MainModelTestData {
    private MainModelTestData() {
    }

    /** Sets the context and makes sure the app's own data link (database type "self", state "S") exists. */
    public static void setUp() {
        ModelTestData.context(42L);
        // link() skips an existing number, so every test class may call setUp.
        link("EPM_SELF", "self", "S");
    }

    /** Stores a data link unless one with the number exists. */
    public static void link(String number, String databaseType, String state) {
        // The check is by number only, so a later call with another type or state keeps the first
        // stored values.
        if (QueryServiceHelper.exists("isc_database_link", new QFilter("number", "=", number).toArray())) {
            return;
        }
        ModelTestData.save("isc_database_link", "number", number, "name", "link " + number, "database_type", databaseType,
                "source_app", "epm", "state", state);
    }

    /** The definition of a table model: its fields are given as {field, datatype, datalen, isprimary, idxname}. */
    public static Map<String, Object> model(String number, String table, Object[]... fields) {
        Map<String, Object> params = new HashMap<>();
        params.put("number", number);
        params.put("name", "model " + number);
        params.put("table", table);
        params.put("type", "DataModel.Table");
        List<Map<String, Object>> details = new ArrayList<>();
        for (Object[] f : fields) {
            // f[2] must be an Integer or null and the rest Strings or null, or the cast throws
            // ClassCastException.
            details.add(field((String) f[0], (String) f[1], (Integer) f[2], (String) f[3], (String) f[4]));
        }
        params.put("details", details);
        return params;
    }

    public static Map<String, Object> field(String field, String datatype, Integer datalen, String isprimary, String idxname) {
        Map<String, Object> detail = new HashMap<>();
        detail.put("field", field);
        detail.put("content", "name of " + field);
        detail.put("datatype", datatype);
        detail.put("datalen", datalen);
        detail.put("isprimary", isprimary);
        detail.put("idxname", idxname);
        return detail;
    }

    /** A saved model of the number with key fid, text fnumber and fname, amount famount, and its table. */
    public static long tableModel(String number) {
        // The table name is the number lower-cased, e.g. "DM_F1" gives "dm_f1", stored as
        // "t_dm_f1".
        long id = MainModelCreateServiceHelper.saveModel(model(number, number.toLowerCase(),
                new Object[] {"fid", "LONG", null, "Y", null},
                new Object[] {"fnumber", "VARCHAR", 50, "N", null},
                new Object[] {"fname", "VARCHAR", 100, "N", null},
                new Object[] {"famount", "DECIMAL", null, "N", null})).getLong("id");
        MainModelCreateServiceHelper.createTable(id, null, null);
        return id;
    }

    /** The table's column names, lower case, in table order. */
    public static List<String> columns(String table) {
        return DB.getColumnNames(null, table);
    }

    /** The table's rows in key order, each as its columns' values joined by "|" (decimals without trailing zeros). */
    public static List<String> rows(String table, String columns) {
        // The table must have an fid column, since ordering by it gives the key order.
        return DB.query(null, "SELECT " + columns + " FROM " + table + " ORDER BY fid", rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    // stripTrailingZeros makes 10.00 read "10" and 12.50 read "12.5".
                    // toPlainString keeps the stripped 10 from printing "1E+1", and a null value
                    // prints "null".
                    row.append(i > 1 ? "|" : "").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }
}
