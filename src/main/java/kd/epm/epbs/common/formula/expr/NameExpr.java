package kd.epm.epbs.common.formula.expr;

import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * A name that is not a function call, e.g. a cell or member reference such as A1 or A@1, or TRUE.
 */
public class NameExpr extends Expression {

    private final String name;

    public NameExpr(String name) {
        this.name = name;
    }

    @Override
    void writeSelf(StringBuffer sb, ICustomerFormat format, Function<Expression, String> coder) {
        // Written exactly as parsed. The coder never touches names, so they stay in encoded text.
        sb.append(name);
    }
}
