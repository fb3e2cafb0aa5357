/*
 * A call node that writes itself in full as its name and its bracketed, comma-separated arguments,
 * or, when a coder is given, as one code in place of the whole call.
 */
package kd.epm.epbs.common.formula.expr;

import java.util.List;
import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * A function call, NAME(p1,p2,...); the name keeps the case it was written in.
 */
public class FunctionExpr extends Expression implements Functional {

    private String funcionName;
    private final List<Expression> parameters;

    public FunctionExpr(String funcionName, List<Expression> parameters) {
        this.funcionName = funcionName;
        this.parameters = parameters;
    }

    public String getFuncionName() {
        return funcionName;
    }

    public void setFuncionName(String funcionName) {
        this.funcionName = funcionName;
    }

    public List<Expression> getParameters() {
        return parameters;
    }

    @Override
    void writeSelf(StringBuffer sb, ICustomerFormat format, Function<Expression, String> coder) {
        // The code is stored as the UUID and written in the call's place; the arguments are not
        // visited.
        if (coder != null) {
            setUUID(coder.apply(this));
            sb.append(getUUID());
            return;
        }
        sb.append(funcionName).append('(');
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Arguments are written with no spaces between them and a null coder.
            parameters.get(i).write(sb, format, null);
        }
        sb.append(')');
    }
}
