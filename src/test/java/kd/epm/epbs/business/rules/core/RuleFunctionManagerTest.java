/*
 * Tests the rule engine's built-in functions on one cube model that holds three cells. Each test
 * gets its functions from a new segment, outline and computing context, the way a rule run builds
 * them. Text functions return script text or raise errors. dget reads one cell and takes the
 * current scope into account. include and exclude give member sets that scope combines. runs
 * writes computed cells for every member in the scope. The runs test uses its own model so its
 * writes do not change the cells the other tests read.
 */
package kd.epm.epbs.business.rules.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.business.rules.RuleTestData;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.DimMember;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.log.BizRuleDebugLogInfo;
import kd.epm.epbs.business.rules.support.log.ScriptDebugLogInfoUtil;

class RuleFunctionManagerTest {
    /**
     * Cells of this model: A1 at E01 is 10, A2 at E01 is 4 and A1 at E02 is 7. A3 is empty.
     */
    private static final long MODEL = 9104L;
    private static long bizModel;
    private static String view;

    /**
     * Runs once for the class, so every test reads the same three cells.
     */
    @BeforeAll
    static void setUp() {
        RuleTestData.context();
        bizModel = RuleTestData.cubeModel(MODEL);
        view = RuleTestData.view(MODEL, "Entity");
        RuleTestData.cell(MODEL, "1", "E01", 10);
        RuleTestData.cell(MODEL, "2", "E01", 4);
        RuleTestData.cell(MODEL, "1", "E02", 7);
    }

    /** The built-in functions of a run of a rule segment on the business model, as the rule engine makes them. */
    private static RuleFunctionManager functions(long modelId, long bizModelId) {
        // The segment is named "S1", has an empty script and runs on the given business model. Its
        // connection feeds both the outline and the computing context.
        RuleSegment rule = new RuleSegment("S1", "", bizModelId);
        OlapConnection conn = rule.getOlapConnection(modelId);
        Outline outline = new Outline(conn);
        outline.setComputingContext(ComputingContext.create(conn, outline, modelId, 0L, rule));
        // The functions object is looked up by the name "$rulefunction" with no argument.
        return (RuleFunctionManager) new RuleVarProvider(conn, outline).get("$rulefunction", null);
    }

    private static RuleFunctionManager functions() {
        return functions(MODEL, bizModel);
    }

    /**
     * compareTo ignores scale, so 10 and 10.00 are equal here, while assertEquals would tell them
     * apart.
     */
    private static void assertMoney(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    /**
     * Rule functions wrap their failures in a RuleException, and this returns the message of the
     * wrapped cause.
     */
    private static String error(Runnable call) {
        return assertThrows(RuleException.class, call::run).getWrappedException().getMessage();
    }

    @Test
    void textFunctionsGiveTheirText() {
        RuleFunctionManager f = functions();
        // The start is 1-based: from position 2, 3 characters give "bcd". A length past the end
        // stops at the end ("ef"), and a start past the end (7 of 6) gives "".
        assertEquals("bcd", f.mid("abcdef", "2", "3"));
        assertEquals("ef", f.mid("abcdef", "5", "9"));
        assertEquals("", f.mid("abcdef", "7", "1"));
        // round and abs do not compute anything; they return script text around their arguments.
        assertEquals("round(cube('C1','A@1'),2)", f.round("cube('C1','A@1')", "2"));
        assertEquals("abs(A@1)", f.abs("A@1"));
        assertEquals("%a%", f.like("%", "a", "%"));
        // With a business model number, data gives a cube call on that model's cube, C9104.
        // Without one, a trailing "@ALL" is dropped from the member.
        assertEquals("cube('C" + MODEL + "','A@1,E@E01')", f.data("BM" + MODEL, "A@1,E@E01"));
        assertEquals("A@3", f.data("A@3@ALL"));
        assertEquals("x", f.log("x"));
        // log(null) gives "" and adds no later entry, so the last debug log of the business model
        // is still "x".
        assertEquals("", f.log(null));
        List<BizRuleDebugLogInfo> logs = ScriptDebugLogInfoUtil.getLogInfoByBizModelId(String.valueOf(bizModel));
        assertEquals("x", logs.get(logs.size() - 1).getInfo());
    }

    @Test
    void textFunctionsRejectWrongArguments() {
        RuleFunctionManager f = functions();
        // A wrong count for mid throws a KDBizException directly. The range errors below come
        // wrapped in a RuleException.
        assertEquals("MID函数只能传入三个参数", assertThrows(KDBizException.class, () -> f.mid("abc", "1")).getMessage());
        assertEquals("截取位置不能小于1。", error(() -> f.mid("abc", "0", "1")));
        assertEquals("截取长度不能小于0。", error(() -> f.mid("abc", "1", "-1")));
        // A start that is not a number gives a NumberFormatException, wrapped like the other
        // errors.
        assertInstanceOf(NumberFormatException.class, assertThrows(RuleException.class, () -> f.mid("abc", "x", "1")).getWrappedException());
        assertEquals("round函数需要2个参数，但当前设置仅提供了1个。", error(() -> f.round("x")));
        assertEquals("round函数的第2个参数必须是整数。", error(() -> f.round("x", "1.5")));
        assertEquals("round函数的第1个参数不能为空。", error(() -> f.round("", "1")));
        assertThrows(KDBizException.class, f::abs);
    }

    @Test
    void dgetReadsOneCell() {
        RuleFunctionManager f = functions();
        // An empty model name means the segment's own business model. The dimension can be given
        // by its number (Account) or its short number (A).
        assertMoney("10", f.dget("", "A@1,E@E01"));
        assertMoney("7", f.dget("BM" + MODEL, "Account@1,E@E02"));
        // An empty cell gives exactly BigDecimal.ZERO, with scale 0, so assertEquals holds.
        assertEquals(BigDecimal.ZERO, f.dget("", "A@3,E@E01"), "an empty cell");

        // Range "40" of Entity gives E01 and E02. A query that names only A@1 then matches two
        // cells (10 and 7) and is refused as not unique.
        f.scope(f.include("Entity", new DimMember[]{f.rangeMember(view, "Entity", "40", "1")}));
        assertTrue(error(() -> f.dget("", "A@1")).startsWith("取数结果不唯一，请调整查询范围"), "E01 and E02 of the scope");
        // Naming the entity as well gives one cell again, even inside the scope.
        assertMoney("4", f.dget("", "A@2,E@E01"));
        assertEquals("模型[X]不存在", error(() -> f.dget("X", "A@1,E@E01")));
        assertEquals("DGE函数必须指定两个参数，如果使用默认模型，请指定第一个参数为\"\"", error(() -> f.dget("", "")));
    }

    @Test
    void scopesComeFromIncludedAndExcludedMembers() {
        RuleFunctionManager f = functions();
        // Range "50" of Entity gives Entity, E01 and E02. Range "10" of E02 gives E02 alone.
        ScopeInfo all = f.include("Entity", new DimMember[]{f.rangeMember(view, "Entity", "50", "1")});
        ScopeInfo e02 = f.exclude("Entity", new DimMember[]{f.rangeMember(view, "E02", "10", "1")});
        assertTrue(all.isInclude());
        assertFalse(e02.isInclude());

        // The exclude comes first in the arguments and is still taken away from the include, which
        // leaves Entity and E01.
        ScopeInfo scope = f.scope(e02, all);

        assertEquals(1, scope.getFilters().size());
        DimensionFilterItem entity = scope.getFilters().iterator().next();
        // The filter values are compared as sets, so their order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("Entity", "E01")), new HashSet<>(entity.getValues()));
        assertEquals(scope, f.getRulesEngineContext().getRuntimeScope());
        // Calling scope again leaves one entry on the scope stack, not two.
        f.scope(all);
        assertEquals(1, f.getRulesEngineContext().getScopeStack().size(), "a new scope replaces the current one");
    }

    @Test
    void runsWritesTheComputedCellsOfTheScope() {
        // Model 9105 gets its own cube, so the cells written here do not change the model the
        // other tests read.
        long model = 9105L;
        long biz = RuleTestData.cubeModel(model);
        RuleTestData.cell(model, "1", "E01", 10);
        RuleTestData.cell(model, "1", "E02", 7);
        RuleFunctionManager f = functions(model, biz);

        // Range "40" gives E01 and E02, so each script runs once per entity.
        f.scope(f.include("Entity", new DimMember[]{f.rangeMember(RuleTestData.view(model, "Entity"), "Entity", "40", "1")}));
        // The second script reads the A3 the first one wrote. At E01, A3 is 10*2 = 20 and A2 is
        // round(21/3, 1) = 7. At E02, A3 is 7*2 = 14 and A2 is round(15/3, 1) = 5.
        f.runs(new String[]{"A@3=A@1*2", "A@2 = round((A@3+1)/3, 1)"});

        assertMoney("20", RuleTestData.money(model, "3", "E01"));
        assertMoney("7", RuleTestData.money(model, "2", "E01"));
        assertMoney("14", RuleTestData.money(model, "3", "E02"));
        assertMoney("5", RuleTestData.money(model, "2", "E02"));
        // A1 is only read by the scripts, so it keeps its value of 10.
        assertMoney("10", RuleTestData.money(model, "1", "E01"));
    }
}
