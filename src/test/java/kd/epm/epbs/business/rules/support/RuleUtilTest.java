/*
 * Tests the rule page utilities. It checks script grammar, turns the page's scope and expression
 * JSON into script text, and finds members by range. Several tests go further: they put the
 * generated script into a saved rule, execute it on a new cube model and check the cells it wrote.
 * Each of those tests uses its own model id, so the cubes do not share cells.
 */
package kd.epm.epbs.business.rules.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.rules.RuleTestData;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.models.RuleExpressionItem;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.vo.MemberParam;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;

class RuleUtilTest {

    /**
     * The context is set before every test, since each test may create models and rules.
     */
    @BeforeEach
    void setUp() {
        RuleTestData.context();
    }

    /** The rule page's JSON of a list of expression nodes or scope dimensions. */
    private static <T> List<T> page(String json, TypeReference<List<T>> type) throws Exception {
        // Single quotes are turned into double quotes so the JSON can be written inside Java
        // strings. Every apostrophe in the text is turned, so the text must hold no literal
        // apostrophe.
        return new ObjectMapper().readValue(json.replace('\'', '"'), type);
    }

    private static List<RuleExpressionItem> expression(String json) throws Exception {
        return page(json, new TypeReference<List<RuleExpressionItem>>() { });
    }

    @Test
    void scriptGrammarIsEmptyWhenTheExpressionParses() {
        // A script that parses gives "". A syntax error gives a message, and so does a call to an
        // unknown function.
        assertEquals("", RuleUtil.checkScriptGrammar("DATA(\"A@3\")=ROUND(DATA(\"A@1\")*2,0)"));
        assertEquals("表达式语法错误", RuleUtil.checkScriptGrammar("DATA(\"A@1\")+*2"));
        assertEquals("表达式语法错误", RuleUtil.checkScriptGrammar("NOPE(1)"), "an unknown function");
    }

    @Test
    void thePagesModelBecomesScriptText() throws Exception {
        // Entity has one member with range "50" and one exception, E02 with range "10". Account
        // has no members and no exceptions.
        List<RuleScopeDim> scope = page("[{'number':'Entity','members':[{'viewNumber':'V1','number':'Entity','range':'50','type':'1'}],"
                + "'excepts':[{'viewNumber':'V1','number':'E02','range':'10','type':'1'}]},{'number':'Account','excepts':[]}]",
                new TypeReference<List<RuleScopeDim>>() { });
        // Entity becomes one INCLUDE and one EXCLUDE inside SCOPE. Account adds nothing because it
        // has neither.
        assertEquals("SCOPE(INCLUDE(\"Entity\",DIMMEMBER(\"V1\",\"Entity\",\"50\",\"1\")),"
                + "EXCLUDE(\"Entity\",DIMMEMBER(\"V1\",\"E02\",\"10\",\"1\")))", RuleUtil.convertScope2Js(scope));

        // The target's factor becomes DATA without a model, and a node with a Model becomes DATA
        // with the model number and "dim@member" factors joined by commas.
        List<RuleExpressionItem> items = expression("[{'NodeType':'Dim','FactorFlag':'Target','Factors':[{'number':'A','members':[{'number':'3'}]}]},"
                + "{'NodeType':'Signal','Text':'='},"
                + "{'NodeType':'Dim','Model':{'number':'BM1'},'Factors':[{'number':'A','members':[{'number':'1'}]},{'number':'E','members':[{'number':'E01'}]}]},"
                + "{'NodeType':'Signal','Text':'*'},{'NodeType':'UserInput','Text':'2'},"
                + "{'NodeType':'Signal','Text':';'},"
                + "{'NodeType':'Dim','FactorFlag':'Target','Factors':[{'number':'A','members':[{'number':'2'}]}]},"
                + "{'NodeType':'Signal','Text':'=ROUND('},"
                + "{'NodeType':'Dim','Model':{'number':'BM1'},'Factors':[{'number':'A','members':[{'number':'1'}]}]},"
                + "{'NodeType':'Signal','Text':',2)'}]");
        // A ";" signal ends one RUNS. Operators are quoted and joined with "+", user input 2 stays
        // unquoted, and the "=ROUND(" ... ",2)" signals become ROUND with its digits quoted.
        assertEquals("RUNS(DATA(\"A@3\")+\"=\"+DATA(\"BM1\",\"A@1,E@E01\")+\"*\"+2);"
                + "RUNS(DATA(\"A@2\")+\"=\"+ROUND(DATA(\"BM1\",\"A@1\"),\"2\"));", RuleUtil.convertExpression2Js(items));
        // An empty node list gives "".
        assertEquals("", RuleUtil.convertExpression2Js(Collections.emptyList()));
    }

    /**
     * The member is left as %s. The cell template also carries _M_, which run replaces with the
     * model id.
     */
    private static final String TARGET = "{'NodeType':'Dim','FactorFlag':'Target','Factors':[{'number':'A','members':[{'number':'%s'}]}]},";
    private static final String CELL = "{'NodeType':'Dim','Model':{'number':'BM_M_'},'Factors':[{'number':'A','members':[{'number':'%s'}]}]}";

    /** Runs the rule of the page's expression, with A@1 and A@2 of entity E01 set, and gives the script. */
    private static String run(long modelId, double a1, double a2, String json, Object... args) throws Exception {
        // Each call builds a new cube model with the given id and sets A1 and A2 at E01. A3 stays
        // empty until the rule writes it.
        long bizModel = RuleTestData.cubeModel(modelId);
        RuleTestData.cell(modelId, "1", "E01", a1);
        RuleTestData.cell(modelId, "2", "E01", a2);
        // The placeholders are replaced first (_T_, _C_, then _M_), and String.format then fills
        // the %s members in document order from args.
        String js = RuleUtil.convertExpression2Js(expression(String.format(json.replace("_T_", TARGET).replace("_C_", CELL).replace("_M_", "" + modelId), args)));
        // The script is saved as a one-segment rule of the model and executed through the business
        // rule service.
        RuleExecuteServiceHelper.executeBizRules(new Rules(modelId, RuleTestData.rule(modelId, bizModel, "R" + modelId, js)));
        return js;
    }

    private static int money(long modelId, String account) {
        // intValue truncates, so a written 5.0 reads as 5. Each call reads entity E01.
        return ((Number) RuleTestData.money(modelId, account, "E01")).intValue();
    }

    @Test
    void operatorsAreQuotedOnceAndTheRuleSetsTheCells() throws Exception {
        // The args fill the members in order: target 3, cells 1 and 2, then target 2, cells 1 and
        // 2.
        String js = run(9111L, 10, 5, "[_T_{'NodeType':'Signal','Text':'='},_C_,{'NodeType':'Signal','Text':'+'},_C_,{'NodeType':'Signal','Text':'*2;'},"
                + "_T_{'NodeType':'Signal','Text':'='},_C_,{'NodeType':'Signal','Text':'<>'},_C_,{'NodeType':'Signal','Text':'+1'}]",
                "3", "1", "2", "2", "1", "2");
        String a12 = "DATA(\"BM9111\",\"A@1\")+\"%s\"+DATA(\"BM9111\",\"A@2\")";
        // The page's "<>" becomes "!=" in the script, and each operator is quoted only once.
        assertEquals("RUNS(DATA(\"A@3\")+\"=\"+" + String.format(a12, "+") + "+\"*\"+2);RUNS(DATA(\"A@2\")+\"=\"+"
                + String.format(a12, "!=") + "+\"+\"+1);", js);
        // Normal precedence applies: 10 + 5*2 = 20.
        assertEquals(20, money(9111L, "3"));
        // 10 != 5+1 is true, and true is written to A2 as 1.
        assertEquals(1, money(9111L, "2"), "10 <> 5+1");
    }

    @Test
    void roundOverTwoReferencesKeepsItsBrackets() throws Exception {
        // The two brackets from the page keep the sum together: (1.3 + 1.4) * 2 = 5.4, which
        // rounds to 5 with 0 digits.
        run(9112L, 1.3, 1.4, "[_T_{'NodeType':'Signal','Text':'=ROUND(('},_C_,{'NodeType':'Signal','Text':'+'},_C_,{'NodeType':'Signal','Text':')*2,0)'}]",
                "3", "1", "2");
        assertEquals(5, money(9112L, "3"), "(1.3+1.4)*2 rounded");
    }

    @Test
    void roundOverPlainNumbersSetsTheCell() throws Exception {
        // The whole right side is one signal: round(2.6*2, 0) = round(5.2) = 5.
        run(9113L, 0, 0, "[_T_{'NodeType':'Signal','Text':'=ROUND(2.6*2,0)'}]", "3");
        assertEquals(5, money(9113L, "3"));
    }

    @Test
    void everyPartOfTheExpressionMustBeAnEquation() throws Exception {
        // "=1;" closes the first equation, and the DATA after it has no "=", so it does not form
        // an equation.
        List<RuleExpressionItem> items = expression("[{'NodeType':'Dim','FactorFlag':'Target','Factors':[{'number':'A','members':[{'number':'3'}]}]},"
                + "{'NodeType':'Signal','Text':'=1;'},"
                + "{'NodeType':'Dim','Model':{'number':'BM1'},'Factors':[{'number':'A','members':[{'number':'1'}]}]}]");

        KDBizException e = assertThrows(KDBizException.class, () -> RuleUtil.convertExpression2Js(items));
        // The message names the part that breaks the rule, as its script text.
        assertEquals("表达式DATA(\"BM1\",\"A@1\")必须是左右等式", e.getMessage());
    }

    @Test
    void membersAreFoundByTheirRange() {
        long modelId = 9102L;
        RuleTestData.cubeModel(modelId);
        String view = RuleTestData.view(modelId, "Entity");

        // Range "50" of Entity gives the member and both entities below it.
        assertEquals(Arrays.asList("Entity", "E01", "E02"), members(modelId, view, "Entity", "50"));
        // Range "40" gives only the two members below it.
        assertEquals(Arrays.asList("E01", "E02"), members(modelId, view, "Entity", "40"));
        // Range "60" of E01 gives E02, the other member under the same parent, and not E01 itself.
        assertEquals(Collections.singletonList("E02"), members(modelId, view, "E01", "60"));
        assertEquals(Collections.singletonList("E01"), members(modelId, view, "E01", "10"));
        // Without a range, the member comes back as it is, even though X9 does not exist.
        assertEquals(Collections.singletonList("X9"), members(modelId, view, "X9", null), "no range: the member itself, unchecked");
        // With a range, the member must exist in the view, and the error names both the view and
        // the member.
        RuleException e = assertThrows(RuleException.class, () -> members(modelId, view, "X9", "10"));
        assertEquals("视图[" + view + "]下的成员[X9]不存在", e.getWrappedException().getMessage());
        // E01 exists in the Entity view, but not in view V0, so the lookup fails.
        assertTrue(assertThrows(RuleException.class, () -> members(modelId, "V0", "E01", "10")).getWrappedException().getMessage()
                .contains("[E01]"), "the member is looked for in the given view only");
    }

    private static List<String> members(long modelId, String view, String member, String range) {
        // The dimension is always Entity. The view, member and range are the ones given, and the
        // last argument is "1".
        return RuleUtil.findAllMembers(new MemberParam("Entity", view, member, range, modelId, "1"));
    }
}
