package kd.epm.epdm.common.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epdm.common.enums.form.EpdmDmPresetEnum;

/**
 * Builds and runs the statements that shape a data model's table from its field rows (epdm_dm_preset); each method
 * returns the statement it ran. Field data types are the model's names (VARCHAR, TEXT, LONG/BIGINT, INTEGER/INT,
 * DECIMAL/FLOAT, DATETIME, DATE, TIME, BOOLEAN/BIT); any other type is stored as text.
 */
public class DDLWrapper {

    /**
     * The source is not used; each call returns a new wrapper that holds no state.
     */
    public static DDLWrapper factory(AbsDataSource ds) {
        return new DDLWrapper();
    }

    public boolean tableExists(AbsDataSource ds, String table) {
        return ds.tableExists(table, null);
    }

    /** Creates the table with a column per field; key and required fields may not be empty. */
    public String createTable(AbsDataSource ds, String table, List<DynamicObject> fields) {
        List<String> columns = new ArrayList<>();
        for (DynamicObject f : fields) {
            // Key and required fields both get NOT NULL here; the primary key constraint itself is
            // added by createPk.
            boolean notNull = EpdmDmPresetEnum.isprimary.getBoolean(f) || EpdmDmPresetEnum.required.getBoolean(f);
            columns.add(column(f) + (notNull ? " NOT NULL" : ""));
        }
        return run(ds, "CREATE TABLE " + table + " (" + String.join(", ", columns) + ")");
    }

    public String createPk(AbsDataSource ds, String table, String field) {
        // The constraint is named pk_ followed by the table, e.g. pk_t_x for table t_x.
        return run(ds, "ALTER TABLE " + table + " ADD CONSTRAINT pk_" + table + " PRIMARY KEY (" + field + ")");
    }

    public String createIndex(AbsDataSource ds, String table, List<DynamicObject> fields, String name) {
        // Fields are joined in list order, which becomes the index's column order.
        String columns = fields.stream().map(EpdmDmPresetEnum.field::getString).collect(Collectors.joining(", "));
        return run(ds, "CREATE INDEX " + name + " ON " + table + " (" + columns + ")");
    }

    public String addField(AbsDataSource ds, String table, DynamicObject field) {
        // Unlike createTable, this adds no NOT NULL, even for a key or required field.
        return run(ds, "ALTER TABLE " + table + " ADD " + column(field));
    }

    private static String run(AbsDataSource ds, String sql) {
        ds.execute(sql);
        return sql;
    }

    private static String column(DynamicObject f) {
        String type = EpdmDmPresetEnum.datatype.getString(f);
        // Read by the enum constant's name; a field with no length reads as 0 and falls back to
        // 255 below.
        int len = f.getInt(EpdmDmPresetEnum.datalen.name());
        String sqlType;
        // A null type becomes "" and lands in the text default. Locale.ROOT keeps the upper-casing
        // independent of the server's locale, so "int" matches INT everywhere.
        switch (type == null ? "" : type.toUpperCase(Locale.ROOT)) {
            case "LONG":
            case "BIGINT":
                sqlType = "BIGINT";
                break;
            case "INTEGER":
            case "INT":
                sqlType = "INT";
                break;
            case "DECIMAL":
            case "FLOAT":
                // 28 digits in all, 10 of them after the point, which leaves 18 before it.
                sqlType = "DECIMAL(28,10)";
                break;
            case "DATETIME":
                sqlType = "DATETIME";
                break;
            case "DATE":
                sqlType = "DATE";
                break;
            case "TIME":
                sqlType = "TIME";
                break;
            case "BOOLEAN":
            case "BIT":
                // Booleans are stored as one character.
                sqlType = "CHAR(1)";
                break;
            case "TEXT":
                sqlType = "NTEXT";
                break;
            default:
                // VARCHAR and every unknown type land here: a length of 50 gives NVARCHAR(50), and
                // a length of 0 or less gives NVARCHAR(255).
                sqlType = "NVARCHAR(" + (len > 0 ? len : 255) + ")";
                break;
        }
        return EpdmDmPresetEnum.field.getString(f) + " " + sqlType;
    }
}
