package kd.epm.epbs.common.formula;

import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.OperationType;

/**
 * Hooks for writing an expression tree out as text: called before and after each node, for each
 * operator's text, and to decide the brackets around a binary operand.
 */
public interface ICustomerFormat {

    /** Writes the tree as parsed, with no changes. */
    ICustomerFormat PLAIN = new ICustomerFormat() {
        @Override
        public void beforeOutput(Expression ex, StringBuffer sb) {
        }

        @Override
        public void afterOutput(Expression ex, StringBuffer sb) {
        }

        // Operators are written as parsed, with no hook text, so output matches the parsed tree.
        @Override
        public String formatOP(String op) {
            return op;
        }
    };

    void beforeOutput(Expression ex, StringBuffer sb);

    void afterOutput(Expression ex, StringBuffer sb);

    /** The text written for an operator. */
    String formatOP(String op);

    /**
     * Whether the operand expression of myself is written in brackets: when it binds looser, or
     * alike and it is the right operand (a-(b-c) keeps its brackets).
     */
    default boolean needBracket(BinaryOperationExpr myself, BinaryOperationExpr expression) {
        // Above 0 means myself binds tighter than its operand, so the operand needs brackets:
        // (a+b)*c.
        int compare = OperationType.comparePRI(myself.getOperationType(), expression.getOperationType());
        // With equal priorities only the right operand is bracketed. (a-b)-c is written a-b-c,
        // matching the parser's left grouping.
        return compare > 0 || compare == 0 && expression == myself.getRight();
    }
}
