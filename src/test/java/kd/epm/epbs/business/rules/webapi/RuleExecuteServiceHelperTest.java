/*
 * Tests rule execution through RuleExecuteServiceHelper.executeBizRules, called either with a
 * model and template id or with a Rules object. Each test builds a cube model with cells through
 * RuleTestData and saves a rule whose segments hold SCOPE, RUNS and LOG script. It then runs the
 * rule and checks the changed cube cells and the execution record written for the rule. The tests
 * cover scope limits, segment order, disabled segments and rules, a failing segment, and a debug
 * run of draft script that throws after recording.
 */
package kd.epm.epbs.business.rules.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.business.rules.RuleTestData;
import kd.epm.epbs.business.rules.api.Rules;

class RuleExecuteServiceHelperTest {

    @BeforeEach
    void setUp() {
        RuleTestData.context();
    }

    private static void assertMoney(String expected, Object actual) {
        // Compares by value, so 15 and 15.00 count as equal. The message shows both sides when
        // they differ.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    /** Sets a column of the rule's segment with the sequence number, as the rule page saves it. */
    private static void segment(long ruleId, int seq, String column, String value) {
        // The column name is spliced into the SQL text, while the value, rule id and sequence are
        // bound parameters.
        DB.execute(DBRoute.basedata, "update t_epbs_rule_entry set " + column + " = ? where fid = ? and fseq = ?",
                new Object[]{value, ruleId, seq});
    }

    @Test
    void rulesOfTheTemplateFillTheCubeAndAreRecorded() {
        long modelId = 9101L;
        long bizModel = RuleTestData.cubeModel(modelId);
        RuleTestData.cell(modelId, "1", "E01", 10);
        RuleTestData.cell(modelId, "2", "E01", 5);
        RuleTestData.cell(modelId, "1", "E02", 7);
        String view = RuleTestData.view(modelId, "Entity");
        long ruleId = RuleTestData.rule(modelId, bizModel, "R1",
                "SCOPE(INCLUDE(\"Entity\",DIMMEMBER(\"" + view + "\",\"E01\",\"10\",\"1\")));"
                        + "RUNS(DATA(\"A@3\")+\"=\"+DATA(\"BM9101\",\"A@1\")+\"+\"+DATA(\"BM9101\",\"A@2\"));");
        // Assigning the rule to template 77 is what lets executeBizRules(modelId, 77L) find it.
        ModelTestData.save("epbs_rule_assigntemplate", "rule", ruleId, "template", 77L);

        // The map holds an error text per failed rule id, so an empty map means every rule ran
        // without error.
        Map<Long, String> result = RuleExecuteServiceHelper.executeBizRules(modelId, 77L);

        assertTrue(result.isEmpty(), result.toString());
        // A@3 of E01 is A@1 + A@2 = 10 + 5 = 15. E02 has A@1 = 7 but lies outside the SCOPE, so
        // its A@3 stays empty.
        assertMoney("15", RuleTestData.money(modelId, "3", "E01"));
        assertNull(RuleTestData.money(modelId, "3", "E02"), "outside the scope");
        List<DynamicObject> records = RuleTestData.records(ruleId);
        assertEquals(1, records.size());
        assertEquals("1", records.get(0).getString("executestatus"));
        assertEquals(bizModel, records.get(0).getLong("bizmodel_id"));
        assertEquals(42L, records.get(0).getLong("executor_id"));
    }

    @Test
    void segmentsRunInTheirOrderAndDisabledOnesAreLeftOut() {
        long modelId = 9106L;
        long bizModel = RuleTestData.cubeModel(modelId);
        RuleTestData.cell(modelId, "1", "E02", 6);
        String scope = "SCOPE(INCLUDE(\"Entity\",DIMMEMBER(\"" + RuleTestData.view(modelId, "Entity") + "\",\"Entity\",\"40\",\"1\")));";
        // The first segment sets A@2 = 6 * 10 = 60 and the second sets A@3 = 60 + 1 = 61. The
        // third would take A@3 from A@9 but is disabled below, so 61 proves the order and the
        // skip.
        long ruleId = RuleTestData.rule(modelId, bizModel, "R6",
                scope + "RUNS(\"A@2=A@1*10\");LOG(MID(\"abcdef\",2,3));LOG(ROUND(DATA(\"A@2\"),2));",
                scope + "RUNS(\"A@3=A@2+1\");",
                "RUNS(\"A@3=A@9\");");
        segment(ruleId, 3, "fsegment_isenable", "0");
        long disabledRule = RuleTestData.rule(modelId, bizModel, "R7", "RUNS(\"A@3=A@9\");");
        // Rule R7 gets fstatus '0' and is assigned to the same template; it must leave no
        // execution record.
        DB.execute(DBRoute.basedata, "update t_epbs_rule_entity set fstatus = '0' where fid = ?", new Object[]{disabledRule});
        ModelTestData.save("epbs_rule_assigntemplate", "rule", ruleId, "template", 78L);
        ModelTestData.save("epbs_rule_assigntemplate", "rule", disabledRule, "template", 78L);

        assertTrue(RuleExecuteServiceHelper.executeBizRules(modelId, 78L).isEmpty());

        assertMoney("61", RuleTestData.money(modelId, "3", "E02"));
        DynamicObject record = RuleTestData.records(ruleId).get(0);
        assertEquals("1", record.getString("executestatus"));
        // The log ends with the LOG outputs in order: MID("abcdef",2,3) gives bcd, and the ROUND
        // call is logged as its formula text.
        assertTrue(record.getString("executelog").endsWith("[bcd, round(A@2,2)]"), record.getString("executelog"));
        assertTrue(RuleTestData.records(disabledRule).isEmpty());
    }

    @Test
    void aFailingSegmentStopsTheRuleAndIsRecordedWithItsLog() {
        long modelId = 9107L;
        long bizModel = RuleTestData.cubeModel(modelId);
        RuleTestData.cell(modelId, "1", "E01", 2);
        // The first segment logs "start" and then fails, because BM_NONE names no model. The
        // second segment, which would copy A@1 into A@2, must not run.
        long ruleId = RuleTestData.rule(modelId, bizModel, "R8",
                "LOG(\"start\");RUNS(DATA(\"A@3\")+\"=\"+BM_NONE);",
                "RUNS(\"A@2=A@1\");");

        // Called with a Rules object, the failure comes back in the map under the rule id instead
        // of being thrown.
        Map<Long, String> result = RuleExecuteServiceHelper.executeBizRules(new Rules(modelId, ruleId));

        assertTrue(result.get(ruleId).contains("不存在编码为[BM_NONE]的多维或者关系模型。"), result.toString());
        assertNull(RuleTestData.money(modelId, "2", "E01"), "the next segment did not run");
        DynamicObject record = RuleTestData.records(ruleId).get(0);
        // Status "2" marks a failed run, against "1" for success in the tests above.
        assertEquals("2", record.getString("executestatus"));
        String log = record.getString("executelog");
        // The log starts with the rule number and segment index and ends with the LOG output
        // collected before the failure.
        assertTrue(log.startsWith("规则逻辑[R8-1],at R8:1"), log);
        assertTrue(log.contains("不存在编码为[BM_NONE]的多维或者关系模型。") && log.endsWith("[start]"), log);
    }

    @Test
    void aDebugRunTakesTheDraftAndThrowsAfterRecording() {
        long modelId = 9108L;
        long bizModel = RuleTestData.cubeModel(modelId);
        RuleTestData.cell(modelId, "1", "E01", 2);
        long ruleId = RuleTestData.rule(modelId, bizModel, "R9", "RUNS(\"A@2=A@1\");");
        // The draft script in fsegment_jsexpr differs from the saved rule: it sets A@2 = 2 + 1 = 3
        // and then fails on member 9.
        segment(ruleId, 1, "fsegment_jsexpr", "LOG(\"draft\");RUNS(\"A@2=A@1+1\");RUNS(\"A@3=A@9\");");

        // The third Rules argument marks a debug run, which throws 20006 instead of returning the
        // error in a map.
        KDBizException e = assertThrows(KDBizException.class, () -> RuleExecuteServiceHelper.executeBizRules(new Rules(modelId, ruleId, true)));

        assertEquals("20006", e.getErrorCode().getCode());
        // 3 and not 2 shows the draft script ran rather than the saved one, and that its write
        // before the failing RUNS is kept.
        assertMoney("3", RuleTestData.money(modelId, "2", "E01"));
        DynamicObject record = RuleTestData.records(ruleId).get(0);
        assertEquals("2", record.getString("executestatus"));
        String log = record.getString("executelog");
        assertTrue(log.startsWith("规则逻辑[R9-1],RUNS函数执行失败,at R9:1") && log.contains("member 9 not found in dimension Account")
                && log.endsWith("[draft]"), log);
    }
}
