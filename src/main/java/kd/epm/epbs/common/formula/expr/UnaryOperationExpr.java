package kd.epm.epbs.common.formula.expr;

import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * A sign before its operand (-x, +x) or a percent after it (x%). An operand that is a binary
 * operation is always bracketed, since a unary operator binds tighter than any binary one.
 */
public class UnaryOperationExpr extends OperationExpr {

    private final Expression operand;

    public UnaryOperationExpr(int operationType, Expression operand) {
        super(operationType);
        this.operand = operand;
    }

    public Expression getOperand() {
        return operand;
    }

    @Override
    void writeSelf(StringBuffer sb, ICustomerFormat format, Function<Expression, String> coder) {
        // Percent is the only operator written after its operand: (1+2)%.
        boolean postfix = getOperationType() == OperationType.PERCENT;
        if (!postfix) {
            sb.append(format.formatOP(getOperation()));
        }
        // Only binary operands are bracketed. -(-x) is written --x, which parses back the same.
        boolean bracket = operand instanceof BinaryOperationExpr;
        if (bracket) {
            sb.append('(');
        }
        operand.write(sb, format, coder);
        if (bracket) {
            sb.append(')');
        }
        if (postfix) {
            sb.append(format.formatOP(getOperation()));
        }
    }
}
