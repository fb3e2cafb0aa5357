package kd.epm.epbs.common.page;

import java.util.ArrayList;
import java.util.List;

/**
 * A call from one page to a method of another page's plug-ins, and what the calls returned.
 */
public class CommandParam {
    private final String sourceFormId;
    private final String targetFormId;
    private final String methodName;
    /**
     * Must not be null: invoke matches methods by its length.
     */
    private final Object[] args;
    private boolean invokeParent;
    /**
     * Never cleared: reusing a command for a second invoke appends to the first call's results.
     */
    private final List<Object> result = new ArrayList<>();

    public CommandParam(String sourceFormId, String targetFormId, String methodName, Object[] args) {
        this.sourceFormId = sourceFormId;
        this.targetFormId = targetFormId;
        this.methodName = methodName;
        this.args = args;
    }

    public String getSourceFormId() {
        return sourceFormId;
    }

    public String getTargetFormId() {
        return targetFormId;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The call goes to the page that opened the sender instead of a page the sender opened. */
    public void setIsInvokeParent() {
        this.invokeParent = true;
    }

    public boolean isInvokeParent() {
        return invokeParent;
    }

    /** The return values of the called methods, in call order; empty when nothing was called. */
    public List<Object> getResult() {
        // This is the live list. It holds one entry per method called, null return values
        // included.
        return result;
    }
}
