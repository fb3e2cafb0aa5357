/*
 * Parses by recursive descent over one shared cursor, pos: parse starts binary(1), binary reads
 * operands through percent, percent through sign, sign through primary, and primary goes back to
 * binary(1) for bracketed content and each call argument. Each step skips spaces and then moves
 * pos past what it consumed, so an error's offset is where the failing token begins.
 */
package kd.epm.epbs.common.formula;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.NameExpr;
import kd.epm.epbs.common.formula.expr.NumberExpr;
import kd.epm.epbs.common.formula.expr.OperationType;
import kd.epm.epbs.common.formula.expr.StringExpr;
import kd.epm.epbs.common.formula.expr.UnaryOperationExpr;

/**
 * Parses an Excel-style formula into an expression tree: numbers, "text" (a doubled quote inside),
 * names (letters, digits and _ . @ $, e.g. A@1), function calls NAME(a,b,...), brackets, the signs
 * - and +, the percent x%, and the binary operators ^ * / + - & = < > <= >= <>, which bind as
 * OperationType says and group from the left. Spaces between tokens are skipped.
 */
public final class ExcelFormulaParserHelper {

    private final String formula;
    /**
     * Index of the next unread character, shared by all parse methods.
     */
    private int pos;

    private ExcelFormulaParserHelper(String formula) {
        this.formula = formula;
    }

    /**
     * @throws ParseException when the formula is not well formed; its offset is where the parse stopped
     */
    public static Expression parse(String formula) throws ParseException {
        ExcelFormulaParserHelper parser = new ExcelFormulaParserHelper(formula);
        Expression expression = parser.binary(1);
        // Text left after a complete expression is an error, e.g. "1 2": binary stops before the
        // 2, so the offset is 2.
        if (parser.skipSpaces() < formula.length()) {
            throw parser.error();
        }
        return expression;
    }

    /** Operations whose operators have at least the given priority. */
    private Expression binary(int minPriority) throws ParseException {
        Expression left = percent();
        while (true) {
            // Spaces are skipped so pos sits on the operator; binaryAt takes the longest match, so
            // "<=" is one operator, not "<" then "=".
            int type = OperationType.binaryAt(formula, skipSpaces());
            if (type == 0 || OperationType.getPriority(type) < minPriority) {
                return left;
            }
            pos += OperationType.getOperation(type).length();
            // The right side only takes tighter operators, so alike ones group from the left: in
            // 1-2-3, binary(4) stops at the second -, giving (1-2)-3, while in 2+3*4 the right of
            // + is 3*4.
            Expression right = binary(OperationType.getPriority(type) + 1);
            left = new BinaryOperationExpr(type, left, right);
        }
    }

    private Expression percent() throws ParseException {
        Expression expression = sign();
        // Sign is read first, so -5% becomes (-5)%, and 5%% nests two percents.
        while (skipSpaces() < formula.length() && formula.charAt(pos) == '%') {
            pos++;
            expression = new UnaryOperationExpr(OperationType.PERCENT, expression);
        }
        return expression;
    }

    private Expression sign() throws ParseException {
        if (skipSpaces() < formula.length() && (formula.charAt(pos) == '-' || formula.charAt(pos) == '+')) {
            int type = formula.charAt(pos++) == '-' ? OperationType.NEGATIVE : OperationType.POSITIVE;
            // Recursing allows repeated signs: --x is NEGATIVE(NEGATIVE(x)).
            return new UnaryOperationExpr(type, sign());
        }
        return primary();
    }

    private Expression primary() throws ParseException {
        // Reached when an operand is missing, e.g. an empty formula or "1+".
        if (skipSpaces() >= formula.length()) {
            throw error();
        }
        char c = formula.charAt(pos);
        if (c == '(') {
            pos++;
            // Brackets leave no node; writing puts them back where needBracket asks.
            Expression inner = binary(1);
            expect(')');
            return inner;
        }
        if (c == '"') {
            return text();
        }
        int start = pos;
        // Digits with at most one dot and no exponent; ".5" and "1." are accepted as written.
        if (Character.isDigit(c) || c == '.') {
            while (pos < formula.length() && Character.isDigit(formula.charAt(pos))) {
                pos++;
            }
            if (pos < formula.length() && formula.charAt(pos) == '.') {
                pos++;
                while (pos < formula.length() && Character.isDigit(formula.charAt(pos))) {
                    pos++;
                }
            }
            // Only a lone dot was read; pos goes back so the error points at the dot.
            if (pos - start == 1 && c == '.') {
                pos = start;
                throw error();
            }
            return new NumberExpr(formula.substring(start, pos));
        }
        // A name must start with a letter, _ or $; later characters may also be digits, dots or @.
        if (!Character.isLetter(c) && c != '_' && c != '$') {
            throw error();
        }
        while (pos < formula.length() && isNamePart(formula.charAt(pos))) {
            pos++;
        }
        String name = formula.substring(start, pos);
        // Spaces may come between a name and its bracket, so SUM (1) is a call.
        if (skipSpaces() < formula.length() && formula.charAt(pos) == '(') {
            pos++;
            return new FunctionExpr(name, arguments());
        }
        return new NameExpr(name);
    }

    /** The arguments of a call, after its opening bracket, up to and with its closing one. */
    private List<Expression> arguments() throws ParseException {
        List<Expression> arguments = new ArrayList<>();
        // F() gives an empty argument list.
        if (skipSpaces() < formula.length() && formula.charAt(pos) == ')') {
            pos++;
            return arguments;
        }
        // An empty argument, as in F(1,), fails in primary.
        arguments.add(binary(1));
        while (skipSpaces() < formula.length() && formula.charAt(pos) == ',') {
            pos++;
            arguments.add(binary(1));
        }
        expect(')');
        return arguments;
    }

    private StringExpr text() throws ParseException {
        StringBuilder value = new StringBuilder();
        // Reading begins after the opening quote; pos stays on that quote until the text closes,
        // so an unclosed text reports the opening quote's offset.
        int i = pos + 1;
        while (i < formula.length()) {
            char c = formula.charAt(i++);
            if (c != '"') {
                value.append(c);
            } else if (i < formula.length() && formula.charAt(i) == '"') {
                value.append('"');
                i++;
            } else {
                pos = i;
                return new StringExpr(value.toString());
            }
        }
        throw error();
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '@' || c == '$';
    }

    private void expect(char c) throws ParseException {
        if (skipSpaces() >= formula.length() || formula.charAt(pos) != c) {
            throw error();
        }
        pos++;
    }

    /** Moves past whitespace and gives the new position. */
    private int skipSpaces() {
        while (pos < formula.length() && Character.isWhitespace(formula.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    private ParseException error() {
        // The message shows pos + 1, a one-based position, while the exception's offset stays
        // zero-based.
        return new ParseException(String.format(ResManager.loadKDString("公式“%1$s”在第%2$s个字符处有语法错误。",
                "ExcelFormulaParserHelper_0", "epm-epbs-common"), formula, pos + 1), pos);
    }
}
