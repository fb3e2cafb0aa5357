/*
 * Tests ScopeInfo against the cube model 9103 that RuleTestData builds, together with its business
 * model. The tests cover parsing "dimension@member" strings into one member per dimension, and the
 * error messages wrapped in RuleException. They also cover joining scopes and taking members away
 * with except, exclusions resolved against the business model's dimension, and RelationScopeInfo
 * keeping its relation filters and model ids. The helpers flatten a scope into a map from
 * dimension name to member set, so assertions ignore member order.
 */
package kd.epm.epbs.business.rules.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.epm.epbs.business.rules.RuleTestData;
import kd.epm.epbs.business.rules.exception.RuleException;

class ScopeInfoTest {
    /**
     * The cube model id is shared by parsing calls and scopes; bizModel is filled once in setUp
     * and used where exclusions need the business model.
     */
    private static final long MODEL = 9103L;
    private static long bizModel;

    @BeforeAll
    static void setUp() {
        RuleTestData.context();
        bizModel = RuleTestData.cubeModel(MODEL);
    }

    /**
     * include true makes an inclusion filter and false an exclusion of the listed members.
     */
    private static ScopeInfo filter(String dim, boolean include, String... members) {
        return new ScopeInfo(new DimensionFilterItem(dim, Arrays.asList(members)), include);
    }

    /** Each filtered dimension with its members. */
    private static Map<String, Set<String>> members(ScopeInfo scope) {
        Map<String, Set<String>> members = new HashMap<>();
        // Sets drop member order; if two filters name the same dimension, the later one replaces
        // the earlier in the map.
        scope.getFilters().forEach(f -> members.put(f.getName(), new HashSet<>(f.getValues())));
        return members;
    }

    private static Map<String, Set<String>> expect(Object... dimsAndMembers) {
        Map<String, Set<String>> members = new HashMap<>();
        // Arguments alternate dimension name and String[] of members; an odd count would run past
        // the end at i + 1.
        for (int i = 0; i < dimsAndMembers.length; i += 2) {
            members.put((String) dimsAndMembers[i], new HashSet<>(Arrays.asList((String[]) dimsAndMembers[i + 1])));
        }
        return members;
    }

    private static String error(Runnable call) {
        // The asserted text comes from the exception RuleException wraps, not from RuleException
        // itself.
        return assertThrows(RuleException.class, call::run).getWrappedException().getMessage();
    }

    @Test
    void dimensionStringsNameOneMemberPerDimension() {
        // Spaces around items are trimmed. A maps to Account and E to Entity. Entity.E01 is then
        // replaced by E@E02, so Entity ends at E02.
        Map<String, String> dims = ScopeInfo.parseDimStr(MODEL, " A@1 ,Entity.E01,E@E02");
        Map<String, String> expected = new HashMap<>();
        expected.put("Account", "1");
        expected.put("Entity", "E02");
        assertEquals(expected, dims, "short or full dimension numbers; a later member of a dimension wins");
        // A blank string gives an empty map rather than an error.
        assertTrue(ScopeInfo.parseDimStr(MODEL, "  ").isEmpty());
        // parserScopeExpr reads the same syntax but returns a scope with one filter per dimension.
        assertEquals(expect("Account", new String[]{"1"}, "Entity", new String[]{"E01"}),
                members(ScopeInfo.parserScopeExpr(MODEL, "A@1,E@E01")));
    }

    @Test
    void malformedDimensionStringsAreRejected() {
        // The valid first item does not save the string: the item A1 lacks the @ and fails the
        // whole parse.
        assertEquals("维度成员串A1格式错误，格式为维度@成员", error(() -> ScopeInfo.parseDimStr(MODEL, "A@1,A1")));
        assertEquals("维度编码X不存在", error(() -> ScopeInfo.parseDimStr(MODEL, "X@1")));
        assertEquals("成员编码9不存在", error(() -> ScopeInfo.parseDimStr(MODEL, "A@9")));
        // E01 exists but e01 is rejected, so member numbers are compared case-sensitively.
        assertEquals("成员编码e01不存在", error(() -> ScopeInfo.parseDimStr(MODEL, "E@e01")), "member numbers match case");
    }

    @Test
    void scopesJoinAndExceptTakeMembersAway() {
        // The two Entity inclusions merge into {E01, E02}, and the Account filter is added beside
        // them.
        ScopeInfo joined = filter("Entity", true, "E01").scope(filter("Entity", true, "E02"), filter("Account", true, "1"));
        assertEquals(expect("Entity", new String[]{"E01", "E02"}, "Account", new String[]{"1"}), members(joined));

        // E02 is removed, while E09 and the Period filter, absent from the scope, change nothing.
        // except returns the same instance it changed.
        ScopeInfo rest = joined.except(new Object[]{filter("Entity", true, "E02", "E09"), filter("Period", true, "P1")});
        assertSame(joined, rest);
        assertEquals(expect("Entity", new String[]{"E01"}, "Account", new String[]{"1"}), members(rest));

        // A plain String is not accepted as a filter; only filter objects can be joined.
        assertEquals("构造维度过滤条件时，使用了无法识别的类型：class java.lang.String", error(() -> joined.scope("Entity[E01]")));
    }

    @Test
    void anExclusionTakesMembersFromTheBusinessModelsDimension() {
        ScopeInfo scope = new ScopeInfo();
        scope.setModelId(MODEL);
        scope.setBizmodelId(bizModel);

        // An exclusion alone takes the members of the business model's Entity dimension, so
        // excluding E02 leaves Entity and E01.
        assertEquals(expect("Entity", new String[]{"Entity", "E01"}),
                members(scope.scope(Arrays.asList(filter("Entity", false, "E02")))));
        // E01 and E02 minus the E02 exclusion leaves E01; the Period filter with no members adds
        // no Period key.
        assertEquals(expect("Entity", new String[]{"E01"}, "Account", new String[]{"2"}),
                members(scope.scope(Arrays.asList(filter("Entity", true, "E01", "E02"), filter("Account", true, "2"),
                        filter("Entity", false, "E02"), filter("Period", true)))), "an empty inclusion names no dimension");
    }

    @Test
    void aRelationScopeKeepsItsDimensionsAndModelThroughExcept() {
        // The Code relation filter sits apart from getFilters(), so only Entity shows up in
        // members().
        RelationScopeInfo scope = new RelationScopeInfo(new RelationDimensionFilterItem("Code", RelationScopeInfo.IN, Arrays.asList("k1")));
        scope.getFilters().add(new DimensionFilterItem("Entity", Arrays.asList("E01")));
        scope.setModelId(MODEL);
        scope.setBizmodelId(bizModel);

        // With no arguments except keeps the dimension filters, both model ids and the same
        // relation-filter list object.
        ScopeInfo rest = scope.except();
        assertEquals(expect("Entity", new String[]{"E01"}), members(rest));
        assertEquals(MODEL, rest.getModelId());
        assertEquals(bizModel, rest.getBizmodelId());
        assertSame(scope.getRelationFilters(), ((RelationScopeInfo) rest).getRelationFilters());
    }
}
