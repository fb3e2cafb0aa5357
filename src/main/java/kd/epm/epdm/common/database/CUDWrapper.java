package kd.epm.epdm.common.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epdm.common.enums.form.EpdmDmPresetEnum;

/**
 * Writes rows of a data model's table. Row keys name the model's fields (case ignored); the values go in as
 * statement parameters, and a where text comes as built by the request ("WHERE ...").
 */
public class CUDWrapper {

    /**
     * The source is not used; each call returns a new wrapper that holds no state.
     */
    public static CUDWrapper factory(AbsDataSource ds) {
        return new CUDWrapper();
    }

    /** Inserts each row; returns the count inserted. */
    public int create(AbsDataSource ds, String table, DynamicObjectCollection fields, List<Map<String, Object>> rows) {
        int count = 0;
        // Each row is its own INSERT, so rows may carry different keys. If a later row fails, the
        // rows before it are already inserted unless the caller's transaction undoes them.
        for (Map<String, Object> row : rows) {
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            row.forEach((k, v) -> {
                // Columns and values are filled in the row map's iteration order, so the i-th ?
                // matches the i-th column. Example: {FNAME: "a", fnum: 2} gives INSERT INTO t
                // (fname, fnum) VALUES (?, ?) when the model spells them fname and fnum.
                columns.add(column(fields, k));
                values.add(v);
            });
            count += ds.update("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        }
        return count;
    }

    /** Sets the row's values on the rows the where text selects; returns the count changed. */
    public int update(AbsDataSource ds, String table, DynamicObjectCollection fields, Map<String, Object> row, String where) {
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        row.forEach((k, v) -> {
            sets.add(column(fields, k) + " = ?");
            values.add(v);
        });
        // The set values fill every parameter and the where text adds none, so any values in it
        // must already be written into the text.
        return ds.update("UPDATE " + table + " SET " + String.join(", ", sets) + " " + where, values.toArray());
    }

    /** Deletes the rows the where text selects; returns the count deleted. */
    public int delete(AbsDataSource ds, String table, String where) {
        // Passes null as the parameters; the where text is used as it stands, and an empty where
        // deletes every row.
        return ds.update("DELETE FROM " + table + " " + where, null);
    }

    /** The model's field a row key names. */
    private static String column(DynamicObjectCollection fields, String key) {
        for (DynamicObject f : fields) {
            String field = EpdmDmPresetEnum.field.getString(f);
            // Case is ignored when matching, but the model's own spelling is what goes into the
            // statement.
            if (field.equalsIgnoreCase(key)) {
                return field;
            }
        }
        // An unknown key fails before its statement runs. In create, the rows before it are
        // already inserted.
        throw new KDBizException(String.format(ResManager.loadKDString("数据模型中没有字段[%s]。", "CUDWrapper_1",
                "epm-epbs-business"), key));
    }
}
