/*
 * An operator node with two operands, written in infix: writeSelf writes the left operand, the
 * format's text for the operator, then the right, each through writeOperand.
 */
package kd.epm.epbs.common.formula.expr;

import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * left op right. Operands that are operations themselves are bracketed as the format decides.
 */
public class BinaryOperationExpr extends OperationExpr {

    private final Expression left;
    private final Expression right;

    public BinaryOperationExpr(int operationType, Expression left, Expression right) {
        super(operationType);
        this.left = left;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    void writeSelf(StringBuffer sb, ICustomerFormat format, Function<Expression, String> coder) {
        writeOperand(left, sb, format, coder);
        sb.append(format.formatOP(getOperation()));
        writeOperand(right, sb, format, coder);
    }

    private void writeOperand(Expression operand, StringBuffer sb, ICustomerFormat format, Function<Expression, String> coder) {
        // Only binary operands are checked; with needBracket's default, a+b as the left of * gets
        // brackets, (a+b)*c, because ADD binds looser than MULTIPLY.
        if (operand instanceof BinaryOperationExpr && format.needBracket(this, (BinaryOperationExpr) operand)) {
            sb.append('(');
            // The coder is passed on, so calls inside a bracketed operand are still coded.
            operand.write(sb, format, coder);
            sb.append(')');
        } else {
            operand.write(sb, format, coder);
        }
    }
}
