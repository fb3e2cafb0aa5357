/*
 * Holds the number exactly as the parser read it, so ".5" and "1." are written back unchanged,
 * with no rounding or normalizing.
 */
package kd.epm.epbs.common.formula.expr;

import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * A number constant, kept as written (e.g. "2", "0.5").
 */
public class NumberExpr extends Expression {

    private final String text;

    public NumberExpr(String text) {
        this.text = text;
    }

    @Override
    void writeSelf(StringBuffer sb, ICustomerFormat format, Function<Expression, String> coder) {
        sb.append(text);
    }
}
