package kd.epm.epbs.common.formula.expr;

import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * A text constant. It is written in double quotes, an inner quote doubled ("a""b" holds a"b).
 */
public class StringExpr extends Expression {

    private final String value;

    public StringExpr(String value) {
        this.value = value;
    }

    /** The text without its quotes. */
    public String getValue() {
        return value;
    }

    @Override
    void writeSelf(StringBuffer sb, ICustomerFormat format, Function<Expression, String> coder) {
        // The reverse of the parser's undoubling: the value a"b is written "a""b".
        sb.append('"').append(value.replace("\"", "\"\"")).append('"');
    }
}
