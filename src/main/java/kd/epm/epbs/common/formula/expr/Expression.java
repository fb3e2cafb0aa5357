package kd.epm.epbs.common.formula.expr;

import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * A node of a parsed formula. Each node writes itself back as formula text, either in full
 * (output, toString) or with every function call replaced by a code (outputEncodeExpr).
 */
public abstract class Expression {

    /**
     * Null until outputEncodeExpr codes this node; only function calls are given one there.
     */
    private String uuid;

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Writes this node in full; the format's hooks run before and after every node of the tree.
     */
    public void output(StringBuffer sb, ICustomerFormat format) {
        // A null coder writes every function call in full.
        write(sb, format, null);
    }

    /**
     * Writes this node with every outermost function call replaced by the code the coder gives for
     * it; the code also becomes that function's UUID. Arguments of a coded call are not written.
     */
    public void outputEncodeExpr(StringBuffer sb, Function<Expression, String> coder) {
        // PLAIN adds nothing, so the encoded text holds only the formula and the codes.
        write(sb, ICustomerFormat.PLAIN, coder);
    }

    void write(StringBuffer sb, ICustomerFormat format, Function<Expression, String> coder) {
        // Hooks nest: a child's before and after hooks run between its parent's, around the
        // child's text.
        format.beforeOutput(this, sb);
        writeSelf(sb, format, coder);
        format.afterOutput(this, sb);
    }

    /** Writes this node's own text; children are written through write. A null coder means in full. */
    abstract void writeSelf(StringBuffer sb, ICustomerFormat format, Function<Expression, String> coder);

    @Override
    public String toString() {
        // StringBuffer because the format hooks take one.
        StringBuffer sb = new StringBuffer();
        output(sb, ICustomerFormat.PLAIN);
        return sb.toString();
    }
}
