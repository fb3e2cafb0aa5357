/*
 * Tests the rule expression parsers, ExpressParserHelper.parse and DefaultRuleParser. Both turn an
 * expression into a pair: encoded text, in which each outer function call is replaced by a code
 * such as _F1_, and the list of formula objects behind those codes. The tests check how operators
 * and brackets appear in the encoded text, how function arguments are kept, and the order and calc
 * level of nested functions. They also check the error codes given for unknown functions, bad
 * syntax and non-breaking spaces. Every test first sets up the shared rule test context.
 */
package kd.epm.epbs.business.rules.support.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.rules.RuleTestData;
import kd.epm.epbs.business.rules.support.formulas.DataFormula;
import kd.epm.epbs.business.rules.support.formulas.FormulaCalculateFactory;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.SumFormula;
import kd.epm.epbs.common.util.Pair;

class ExpressParserHelperTest {

    @BeforeEach
    void setUp() {
        RuleTestData.context();
    }

    @Test
    void parseGivesEncodedTextAndFormulas() {
        // SUM wraps DATA, so only SUM gets a code (_F1_) and a list entry, and DATA becomes SUM's
        // first parameter.
        Pair<String, List<IFormula>> res = ExpressParserHelper.parse("SUM(DATA(\"A@1\"),2)+1");

        assertEquals("_F1_+1", res.p1);
        assertEquals(1, res.p2.size());
        SumFormula sum = assertInstanceOf(SumFormula.class, res.p2.get(0));
        assertEquals("_F1_", sum.getUUID());
        // A function written at the top of the expression has calc level 0.
        assertEquals(0, sum.getCalcLevel());
        DataFormula data = assertInstanceOf(DataFormula.class, sum.getParamList().get(0).getParam());
        assertEquals("DATA(\"A@1\")", data.convertToRuleFormula());
        assertEquals(2, sum.getParamList().get(1).toInt());
        // the default parser gives the same, and codes restart for every expression
        assertEquals("_F1_+1", DefaultRuleParser.getInstance().parse("SUM(DATA(\"A@1\"),2)+1").p1);
    }

    @Test
    void functionNamesAreCaseInsensitive() {
        Pair<String, List<IFormula>> res = DefaultRuleParser.getInstance().parse("sum(Data(\"A@1\"))");

        SumFormula sum = assertInstanceOf(SumFormula.class, res.p2.get(0));
        assertEquals("SUM(DATA(\"A@1\"))", sum.convertToRuleFormula());
    }

    @Test
    void operatorsKeepTheirPrecedence() {
        // Codes follow the order of the function calls from left to right, and spaces are dropped,
        // e.g. the first DATA becomes _F1_ and the second _F2_.
        assertEquals("_F1_+_F2_*2", encoded("DATA(\"A@1\") + DATA(\"A@2\") * 2"));
        assertEquals("(_F1_+1)*2", encoded("(DATA(\"A@1\")+1)*2"));
        // Brackets are kept only where precedence needs them: (1*2)+3 and (1-2)-3 lose them, while
        // 1-(2-3) and (_F1_+1)*2 keep them.
        assertEquals("1*2+3", encoded("(1*2)+3"));
        assertEquals("1-(2-3)", encoded("1-(2-3)"));
        assertEquals("1-2-3", encoded("(1-2)-3"));
        assertEquals("_F1_=_F2_+_F3_", encoded("DATA(\"A@3\")=DATA(\"A@1\")+DATA(\"A@2\")"));
        // Unary minus, %, <>, ^ and & pass through as written, and so does a string literal with a
        // doubled quote; only the spaces go.
        assertEquals("-(1+2)%<>2^-1&\"a\"\"b\"", encoded("-(1+2)% <> 2^-1 & \"a\"\"b\""));
    }

    @Test
    void operationInsideAnArgumentBecomesOneText() {
        IFormula sum = DefaultRuleParser.getInstance().parse("SUM(DATA(\"A@1\")<>1+2)").p2.get(0);

        // The whole operation is one parameter, and its text shows <> as != while DATA keeps its
        // function text.
        assertEquals("DATA(\"A@1\")!=1+2", sum.getParamList().get(0).toString());
    }

    @Test
    void bracketedOperandInsideAnArgumentKeepsItsBrackets() {
        IFormula sum = DefaultRuleParser.getInstance().parse("SUM(1+2*3,(1+2)*3)").p2.get(0);

        assertEquals("1+2*3", sum.getParamList().get(0).toString());
        // Inside an argument, brackets stay only where they change the result, as in (1+2)*3.
        assertEquals("(1+2)*3", sum.getParamList().get(1).toString());
    }

    @Test
    void functionsUnderASignAreListedFirstWithTheirLevel() {
        // A function under a unary sign is listed as its own formula. It comes before its parent,
        // has code _F2_ and calc level 1, while SUM keeps _F1_ and level 0.
        List<IFormula> formulas = DefaultRuleParser.getInstance().parse("SUM(-DATA(\"A@1\"))").p2;

        assertEquals(2, formulas.size());
        assertInstanceOf(DataFormula.class, formulas.get(0));
        assertEquals("_F2_", formulas.get(0).getUUID());
        assertEquals(1, formulas.get(0).getCalcLevel());
        assertInstanceOf(SumFormula.class, formulas.get(1));
        assertEquals("_F1_", formulas.get(1).getUUID());
        assertEquals(0, formulas.get(1).getCalcLevel());
    }

    @Test
    void unknownFunctionGives20003() {
        // The factory rejects an unknown name with 20003. The helper then reports 20006 and the
        // default parser 20002 for the same input.
        KDBizException e = assertThrows(KDBizException.class, () -> FormulaCalculateFactory.getFormulaModel("FOO"));
        assertEquals("20003", e.getErrorCode().getCode());
        // the helper reports the failed expression, the default parser a syntax error
        assertEquals("20006", assertThrows(KDBizException.class, () -> ExpressParserHelper.parse("FOO(1)"))
                .getErrorCode().getCode());
        assertEquals("20002", assertThrows(KDBizException.class, () -> DefaultRuleParser.getInstance().parse("FOO(1)"))
                .getErrorCode().getCode());
    }

    @Test
    void syntaxErrorGives20002() {
        // Each bad input, the empty string included, must give 20002. The input is passed as the
        // assertion message so a failure names it.
        for (String bad : new String[] {"SUM(1,", "1+*2", "\"abc", "SUM(1 2)", "(1", "1)", ""}) {
            KDBizException e = assertThrows(KDBizException.class, () -> DefaultRuleParser.getInstance().parse(bad), bad);
            assertEquals("20002", e.getErrorCode().getCode(), bad);
        }
    }

    @Test
    void nonBreakingSpaceIsReplacedOnlyWhenAsked() {
        // The default parser accepts a non-breaking space in the arguments, while the helper fails
        // on it with 20006.
        assertEquals("_F1_", DefaultRuleParser.getInstance().parse("SUM(1,\u00a02)").p1);
        assertEquals("20006", assertThrows(KDBizException.class, () -> ExpressParserHelper.parse("SUM(1,\u00a02)"))
                .getErrorCode().getCode());
    }

    /**
     * Gives only the encoded text of the default parser's result.
     */
    private static String encoded(String expression) {
        return DefaultRuleParser.getInstance().parse(expression).p1;
    }
}
