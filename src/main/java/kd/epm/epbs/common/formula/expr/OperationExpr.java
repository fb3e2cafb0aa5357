package kd.epm.epbs.common.formula.expr;

/**
 * An operator applied to one or two operands; its type is one of the OperationType numbers.
 */
public abstract class OperationExpr extends Expression {

    /**
     * Indexes OperationType's tables. It must be 1 to 15, or getOperation fails or gives null.
     */
    private final int operationType;

    protected OperationExpr(int operationType) {
        this.operationType = operationType;
    }

    public int getOperationType() {
        return operationType;
    }

    /** The operator's text, e.g. "<>" for OperationType.NOT_EQUAL. */
    public String getOperation() {
        return OperationType.getOperation(operationType);
    }
}
