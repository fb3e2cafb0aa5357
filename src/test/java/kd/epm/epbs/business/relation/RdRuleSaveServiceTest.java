/*
 * Saves three rows to a relation table, then runs a rule save whose single value row is applied to
 * every row matching a custom filter. It checks the action and count of the result and the table
 * contents. It then clears the filter and expects the same save to be refused, so a rule save
 * never runs without a scope.
 */
package kd.epm.epbs.business.relation;

import static kd.epm.epbs.business.relation.RelationTestData.PLAIN;
import static kd.epm.epbs.business.relation.RelationTestData.relation;
import static kd.epm.epbs.business.relation.RelationTestData.row;
import static kd.epm.epdm.business.etl.helper.MainModelTestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;

class RdRuleSaveServiceTest {

    @Test
    void aRuleUpdatesEveryRowOfItsScopeAndNeedsAScope() {
        // Model 8401 is used only here, so its table starts empty and the three rows below are its
        // only data.
        RelationTestData.setUp();
        long bizModel = RelationTestData.relationModel(8401L);
        relation(bizModel, "Amount", PLAIN, "2", false);
        relation(bizModel, "Remark", PLAIN, "1", false);
        String table = RelationTestData.table(bizModel, 8401L);
        RdSaveComInfo rows = new RdSaveComInfo(8401L, "RM8401");
        // Two rows have Remark "a" and one has "b", so the filter below should touch exactly two
        // of them.
        rows.setRdRows(Arrays.asList(row("Amount", 1, "Remark", "a"), row("Amount", 2, "Remark", "a"), row("Amount", 3, "Remark", "b")));
        new RdSaveService().saveDataMult(rows);

        // as a rule's runs() saves: one row of new values with a stand-in id, the rule's scope as custom filter
        RdRow values = row("Amount", 99);
        // The value row has pkId 1, but the update follows the filter, not this id: both "a" rows
        // change to 99 and the "b" row keeps 3.
        values.setPkId(1L);
        RdSaveComInfo rule = new RdSaveComInfo(8401L, "RM8401");
        rule.setRdRows(Collections.singletonList(values));
        // With the filter Remark = "a", the count of 2 matches the two "a" rows saved above.
        rule.setCustomFilter(new EPDMFilter("Remark", "=", "a"));
        RdResultSave result = new RdRuleSaveService().saveDataMult(rule);

        // The update is reported as one bean with action "U" that counts every affected row.
        assertEquals("U", result.getBeans().get(0).getAction());
        assertEquals(2, result.getBeans().get(0).getCount());
        assertEquals(Arrays.asList("99|a", "99|a", "3|b"), rows(table, "famount, fremark"));

        // The same info with no filter must throw before any update, so the table stays as
        // asserted above.
        rule.setCustomFilter(null);
        KDBizException e = assertThrows(KDBizException.class, () -> new RdRuleSaveService().saveDataMult(rule));
        assertEquals("关系数据保存失败：未设置更新条件，影响数据范围过大。", e.getMessage());
    }
}
