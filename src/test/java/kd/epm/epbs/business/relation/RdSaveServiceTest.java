/*
 * Tests the batch save of relation rows into a table built once for the class. Each row is
 * classified by its content: a row without an id is created, a row with an id and values is
 * updated, and a row with only an id is deleted. The results are reported per action. A batch that
 * names an unknown field fails as a whole, keeps no row and leaves new rows without ids.
 */
package kd.epm.epbs.business.relation;

import static kd.epm.epbs.business.relation.RelationTestData.PLAIN;
import static kd.epm.epbs.business.relation.RelationTestData.relation;
import static kd.epm.epbs.business.relation.RelationTestData.row;
import static kd.epm.epdm.business.etl.helper.MainModelTestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;

class RdSaveServiceTest {
    private static long bizModel;
    private static String table;

    /**
     * Since the failed save leaves no row behind, the exact row list in the first test holds
     * whichever test runs first.
     */
    @BeforeAll
    static void setUp() {
        RelationTestData.setUp();
        bizModel = RelationTestData.relationModel(8201L);
        relation(bizModel, "Amount", PLAIN, "2", false);
        relation(bizModel, "Remark", PLAIN, "1", false);
        table = RelationTestData.table(bizModel, 8201L);
    }

    /**
     * The info is built from the model id and the business model id, and holds the rows in the
     * given order.
     */
    private static RdResultSave save(RdRow... rows) {
        RdSaveComInfo info = new RdSaveComInfo(8201L, bizModel);
        info.setRdRows(Arrays.asList(rows));
        return new RdSaveService().saveDataMult(info);
    }

    /**
     * Turns each result bean into "action=count", for example "C=3" for three new rows.
     */
    private static List<String> counts(RdResultSave result) {
        List<String> counts = new ArrayList<>();
        result.getBeans().forEach(b -> counts.add(b.getAction() + "=" + b.getCount()));
        return counts;
    }

    @Test
    void newChangedAndDeletedRowsLandInTheTable() {
        RdRow a = row("Amount", 10, "Remark", "a");
        RdRow b = row("Amount", 20, "Remark", "b");
        // A null Amount is saved as 0, shown below as "0|c".
        RdRow c = row("Amount", null, "Remark", "c");
        RdResultSave created = save(a, b, c);
        assertTrue(created.isOk());
        assertEquals(Arrays.asList("C=3"), counts(created));
        // A pkId that is not zero shows the save wrote each new id back into its RdRow.
        assertNotEquals(0L, a.getPkId());
        // Each row is stored with creator id 42 from the test's context.
        assertEquals(Arrays.asList(a.getPkId() + "|10|a|42", b.getPkId() + "|20|b|42", c.getPkId() + "|0|c|42"),
                rows(table, "fid, famount, fremark, fcreatorid"), "an empty number is stored as 0");

        RdRow changed = row("Amount", 11, "Remark", "a2");
        changed.setPkId(a.getPkId());
        RdRow added = row("Amount", 30, "Remark", "d");
        // RdRow.buildRow(id) gives a row with only an id, which counts as a delete. So this batch
        // is one update (a), one delete (b) and one create (d).
        RdResultSave saved = save(changed, RdRow.buildRow(b.getPkId()), added);
        // Beans come in the order create, update, delete, with one row each.
        assertEquals(Arrays.asList("C=1", "U=1", "D=1"), counts(saved));
        assertEquals(Arrays.asList("11|a2", "0|c", "30|d"), rows(table, "famount, fremark"));
    }

    @Test
    void aFailedSaveGivesTheServiceMessageAndLeavesNewRowsNew() {
        RdRow added = row("Amount", 1, "Remark", "x");
        // A row that names the relation "Nope" maps to the column fnope, which the data model
        // lacks. That makes the whole batch fail.
        RdRow unknown = row("Nope", 1);
        unknown.setPkId(12345L);
        RdSaveComInfo info = new RdSaveComInfo(8201L, bizModel);
        info.setRdRows(Arrays.asList(added, unknown));
        // The fid list is taken before the save so the check does not depend on rows the other
        // test left.
        List<String> before = rows(table, "fid");

        KDBizException e = assertThrows(KDBizException.class, () -> new RdSaveService().saveDataMult(info));

        assertEquals("关系数据保存失败：数据模型中没有字段[fnope]。", e.getMessage());
        // The new row's pkId stays 0 and no create id is kept, because no id from the failed batch
        // is written back.
        assertEquals(0L, added.getPkId());
        assertTrue(info.getCreateIds().isEmpty());
        assertEquals(before, rows(table, "fid"), "nothing of the failed save is left in the table");
    }
}
