/*
 * Tests saving a main data model and then creating its physical table through
 * MainModelCreateServiceHelper. createTable builds the columns, primary key and named indexes from
 * the model's column rows and marks the model as having a table. Column layout and key structure
 * are read back from INFORMATION_SCHEMA. A model with no fields or an unusable link is refused
 * before any table exists.
 */
package kd.epm.epdm.business.etl.helper;

import static kd.epm.epdm.business.etl.helper.MainModelTestData.columns;
import static kd.epm.epdm.business.etl.helper.MainModelTestData.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MainModelCreateServiceHelperTest {

    @BeforeAll
    static void setUp() {
        MainModelTestData.setUp();
    }

    /** The columns of the table's primary key, or of its index with the name, in key order. */
    private static List<String> keyColumns(String table, String index) {
        // The primary-key query ignores its second parameter ("? IS NULL"), so both queries take
        // the same two bind values. Names are uppercased for INFORMATION_SCHEMA and lowercased on
        // the way back.
        String sql = index == null
                ? "SELECT k.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k"
                        + " ON k.CONSTRAINT_NAME = c.CONSTRAINT_NAME WHERE c.TABLE_NAME = ? AND c.CONSTRAINT_TYPE = 'PRIMARY KEY'"
                        + " AND ? IS NULL ORDER BY k.ORDINAL_POSITION"
                : "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.INDEX_COLUMNS WHERE TABLE_NAME = ? AND INDEX_NAME = ?"
                        + " ORDER BY ORDINAL_POSITION";
        List<String> names = new ArrayList<>();
        for (Row r : DB.queryDataSet("test", null, sql, new Object[] {table.toUpperCase(), index == null ? null : index.toUpperCase()})) {
            names.add(r.getString("column_name").toLowerCase());
        }
        return names;
    }

    @Test
    void savedModelGetsItsTableWithKeyAndIndexesOnce() {
        // Each column is given as name, type, length, primary-key flag (Y/N) and index name.
        // fnumber and fname share idx_dm_c1_no, making it a two-column index in that order.
        DynamicObject model = MainModelCreateServiceHelper.saveModel(model("DM_C1", "dm_c1",
                new Object[] {"fid", "LONG", null, "Y", null},
                new Object[] {"fnumber", "VARCHAR", 50, "N", "idx_dm_c1_no"},
                new Object[] {"fname", "VARCHAR", 100, "N", "idx_dm_c1_no"},
                new Object[] {"fdate", "DATETIME", null, "N", "idx_dm_c1_date"}));
        long id = model.getLong("id");
        // The table name gets a "t_" prefix: dm_c1 becomes t_dm_c1.
        assertEquals("t_dm_c1", model.getString("table"));
        // The saved model records no table until createTable runs.
        assertFalse(BusinessDataServiceHelper.loadSingle(id, "epdm_dm").getBoolean("tableexists"));

        MainModelCreateServiceHelper.createTable(id, null, null);

        assertEquals(Arrays.asList("fid", "fnumber", "fname", "fdate"), columns("t_dm_c1"));
        assertEquals(Arrays.asList("fid"), keyColumns("t_dm_c1", null));
        assertEquals(Arrays.asList("fnumber", "fname"), keyColumns("t_dm_c1", "idx_dm_c1_no"));
        assertEquals(Arrays.asList("fdate"), keyColumns("t_dm_c1", "idx_dm_c1_date"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "epdm_dm");
        assertTrue(stored.getBoolean("tableexists"));
        // After creation the model is flagged tableexists and its status becomes "2".
        assertEquals("2", stored.getString("status"));

        // A second call is refused because the table now exists.
        KDBizException again = assertThrows(KDBizException.class, () -> MainModelCreateServiceHelper.createTable(id, null, null));
        assertEquals("模型[DM_C1]对应的数据表已经存在。", again.getMessage());
    }

    @Test
    void tableIsRefusedWithoutFieldsOrUsableLink() {
        long empty = MainModelCreateServiceHelper.saveModel(model("DM_C2", "T_dm_c2")).getLong("id");
        // A name that already starts with "T_" is kept as given, without another prefix.
        assertEquals("T_dm_c2", BusinessDataServiceHelper.loadSingle(empty, "epdm_dm").getString("table"));
        assertEquals("模型[DM_C2]未找到字段定义", assertThrows(KDBizException.class,
                () -> MainModelCreateServiceHelper.createTable(empty, null, null)).getMessage());

        long id = MainModelCreateServiceHelper.saveModel(model("DM_C3", "dm_c3",
                new Object[] {"fid", "LONG", null, "Y", null})).getLong("id");
        // EPM_OFF is in state D, and EPM_ORA is an oracle link for which no connection can be
        // obtained. Each gives its own message.
        MainModelTestData.link("EPM_OFF", "self", "D");
        MainModelTestData.link("EPM_ORA", "oracle", "S");
        assertEquals("数据链接[EPM_OFF]状态不可用。", assertThrows(KDBizException.class,
                () -> MainModelCreateServiceHelper.createTable(id, "EPM_OFF", null)).getMessage());
        assertEquals("数据源“link EPM_ORA”（EPM_ORA），获取数据链接失败。", assertThrows(KDBizException.class,
                () -> MainModelCreateServiceHelper.createTable(id, "EPM_ORA", null)).getMessage());
        // Neither refused call left a t_dm_c3 table behind.
        assertTrue(columns("t_dm_c3").isEmpty());
    }
}
