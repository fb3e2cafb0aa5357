// Stand-in of the host platform's script executor, written for this project: runs scripts on Rhino one after another
// in one scope, in a KContext entered on the calling thread between begin and end.
package kd.bos.script;

import java.math.RoundingMode;
import java.util.Locale;
import java.util.function.Consumer;

import kd.bos.script.jsengine.KContext;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class ScriptExecutor {
    private final KContext context = new KContext();
    private TopScope scope;
    private boolean entered;

    public static ScriptExecutor create() {
        return new ScriptExecutor();
    }

    /** Sets the context up (variables, limits) before the run begins. */
    public void init(Consumer<KContext> initializer) {
        initializer.accept(context);
    }

    public KContext getContext() {
        return context;
    }

    /**
     * Enters the context on this thread and makes the run's scope: the standard objects and the
     * platform function beginBigDecimalScale(scale, roundingMode).
     */
    public void begin() {
        ContextFactory.getGlobal().enterContext(context);
        entered = true;
        context.start();
        scope = new TopScope(context.getVarProvider());
        context.initStandardObjects(scope);
        BaseFunction scale = new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
                context.setDecimalScale(ScriptRuntime.toInt32(args[0]),
                        RoundingMode.valueOf(ScriptRuntime.toString(args[1]).toUpperCase(Locale.ROOT)));
                return Undefined.instance;
            }
        };
        ScriptRuntime.setFunctionProtoAndParent(scale, scope);
        scope.defineProperty("beginBigDecimalScale", scale, ScriptableObject.DONTENUM);
        scope.ready = true;
    }

    /** Runs the scripts in order in the run's scope; gives what the last one gives, as a Java value. */
    public Object exec(ScriptInfo... scripts) {
        Object result = null;
        for (ScriptInfo script : scripts) {
            result = context.evaluateString(scope, script.getContent(), script.getName(), 1, null);
        }
        if (result instanceof Wrapper) {
            return ((Wrapper) result).unwrap();
        }
        return result == Undefined.instance ? null : result;
    }

    /** Leaves the context entered by begin. */
    public void end() {
        if (entered) {
            entered = false;
            Context.exit();
        }
    }

    /** The run's global scope: a name found nowhere else is asked of the variable source. */
    private static final class TopScope extends ScriptableObject {
        private final VarProvider provider;
        private boolean ready;

        TopScope(VarProvider provider) {
            this.provider = provider;
        }

        @Override
        public String getClassName() {
            return "global";
        }

        @Override
        public Object get(String name, Scriptable start) {
            Object value = super.get(name, start);
            if (value == NOT_FOUND && ready && provider != null
                    && (getPrototype() == null || !ScriptableObject.hasProperty(getPrototype(), name))) {
                Context cx = Context.getCurrentContext();
                return cx.getWrapFactory().wrap(cx, this, provider.get(name, this), null);
            }
            return value;
        }
    }
}
