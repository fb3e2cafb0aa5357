/*
 * Exercises adding, listing and deleting fields of table-backed data models through
 * MainModelFieldServiceHelper. The context and the app's data link are set once for the class, and
 * each test saves its own model with a distinct number and table, so no test reads another's
 * fields. The tests expect add to alter the physical table, delete to leave the column and mark
 * the field's row with status "-1", and queryDetails to return only the requested keys.
 */
package kd.epm.epdm.business.etl.helper;

import static kd.epm.epdm.business.etl.helper.MainModelTestData.columns;
import static kd.epm.epdm.business.etl.helper.MainModelTestData.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.ModelTestData;

class MainModelFieldServiceHelperTest {

    @BeforeAll
    static void setUp() {
        MainModelTestData.setUp();
    }

    /**
     * Returns the first row whose "field" value equals the name, or null when no row has it; the
     * tests rely on the null to show that a field is absent.
     */
    private static Map<String, Object> row(List<Map<String, Object>> rows, String field) {
        return rows.stream().filter(r -> field.equals(r.get("field"))).findFirst().orElse(null);
    }

    @Test
    void addedColumnIsInTheTableAndDeletedOneIsOnlyMarked() {
        // The model starts with four fields, fid, fnumber, fname and famount, and its table is
        // created.
        long id = MainModelTestData.tableModel("DM_F1");

        DynamicObject added = MainModelFieldServiceHelper.add(id, null, null, field("fqty", "INTEGER", null, "N", null));
        assertEquals("epdm", added.getString("modeltype"));
        assertTrue(columns("t_dm_f1").contains("fqty"));

        // With fqty added, the model has five fields, hence the five rows. The expected map holds
        // only "field" and "datatype", so the unknown key "nosuch" adds no entry.
        List<Map<String, Object>> rows = MainModelFieldServiceHelper.queryDetails(id, Arrays.asList("field", "datatype", "nosuch"));
        assertEquals(5, rows.size());
        Map<String, Object> expected = new HashMap<>();
        expected.put("field", "fqty");
        expected.put("datatype", "INTEGER");
        assertEquals(expected, row(rows, "fqty"));

        // Delete returns the deleted field's name, and the row stays in the details with status
        // "-1". The next assertion checks that the column is still in the table.
        assertEquals("fqty", MainModelFieldServiceHelper.delete(id, "fqty"));
        assertEquals("-1", row(MainModelFieldServiceHelper.queryDetails(id, null), "fqty").get("status"));
        assertTrue(columns("t_dm_f1").contains("fqty"));
    }

    @Test
    void addRefusesMissingOrRepeatedNamesAndKeepsNoRowWhenTheTableCannotChange() {
        long id = MainModelTestData.tableModel("DM_F2");
        // Three refusals: an empty map, a map without "field", and the name fname, which the
        // four-field model already has.
        assertEquals("字段参数不能为空。", assertThrows(KDBizException.class,
                () -> MainModelFieldServiceHelper.add(id, null, null, Collections.emptyMap())).getMessage());
        assertEquals("字段名称不能为空。", assertThrows(KDBizException.class,
                () -> MainModelFieldServiceHelper.add(id, null, null, Collections.singletonMap("content", "x"))).getMessage());
        assertEquals("字段名称[fname]已经存在。", assertThrows(KDBizException.class,
                () -> MainModelFieldServiceHelper.add(id, null, null, field("fname", "VARCHAR", 10, "N", null))).getMessage());

        // This model is saved but createTable is never called, so it has no physical table. Adding
        // a field fails, and the check below expects no detail row left for fqty.
        long noTable = MainModelCreateServiceHelper.saveModel(MainModelTestData.model("DM_F3", "dm_f3",
                new Object[] {"fid", "LONG", null, "Y", null})).getLong("id");
        assertThrows(RuntimeException.class,
                () -> MainModelFieldServiceHelper.add(noTable, null, null, field("fqty", "INTEGER", null, "N", null)));
        assertEquals(null, row(MainModelFieldServiceHelper.queryDetails(noTable, null), "fqty"));
    }

    @Test
    void presetModelRowsAreFoundThroughTheirDataModel() {
        long model = MainModelTestData.tableModel("DM_F4");
        // A preset row is stored against each model's id. The details of the table model leave it
        // out, while the model saved without fields returns it as its only row.
        ModelTestData.save("epdm_dm_preset", "datamodel", model, "field", "fpreset");
        long presetModel = MainModelCreateServiceHelper.saveModel(MainModelTestData.model("DM_F5", "dm_f5")).getLong("id");
        ModelTestData.save("epdm_dm_preset", "datamodel", presetModel, "field", "fpreset");

        assertEquals(null, row(MainModelFieldServiceHelper.queryDetails(model, null), "fpreset"));
        assertEquals(Collections.singletonList(Collections.singletonMap("field", "fpreset")),
                MainModelFieldServiceHelper.queryDetails(presetModel, Collections.singletonList("field")));
        MainModelFieldServiceHelper.delete(presetModel, "fpreset");
        assertEquals("-1", row(MainModelFieldServiceHelper.queryDetails(presetModel, null), "fpreset").get("status"));
    }
}
