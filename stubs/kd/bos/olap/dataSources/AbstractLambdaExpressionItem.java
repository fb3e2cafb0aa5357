// Stand-in of the host platform's OLAP calculation item, written for this project: the target cell and the
// expression whose value it gets.
package kd.bos.olap.dataSources;

public abstract class AbstractLambdaExpressionItem {
    private String expressLeft;
    private String expression;

    /** The target's members, "dim@member" joined by commas. */
    public String getExpressLeft() {
        return expressLeft;
    }

    public void setExpressLeft(String expressLeft) {
        this.expressLeft = expressLeft;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
