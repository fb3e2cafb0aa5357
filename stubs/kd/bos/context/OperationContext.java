// Stand-in of the host platform's operation context, written for this project: the form operation the current
// thread runs (app, form, operation key and method), set by whoever starts the operation.
package kd.bos.context;

public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    private final String appId;
    private final String formId;
    private final String formName;
    private final String opKey;
    private final String opMethod;

    public OperationContext(String appId, String formId, String formName, String opKey, String opMethod) {
        this.appId = appId;
        this.formId = formId;
        this.formName = formName;
        this.opKey = opKey;
        this.opMethod = opMethod;
    }

    /** The operation of the current thread, or null when none runs. */
    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext context) {
        CURRENT.set(context);
    }

    public String getAppId() {
        return appId;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getOpMethod() {
        return opMethod;
    }
}
