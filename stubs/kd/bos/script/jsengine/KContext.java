// Stand-in of the host platform's script context, written for this project: a Rhino context that carries the run's
// variable source, its limits and the decimal scale the script sets.
package kd.bos.script.jsengine;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.script.VarProvider;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

public class KContext extends Context {
    private VarProvider varProvider;
    private long timeout;
    private long started;
    private int decimalScale = -1;
    private RoundingMode roundingMode;

    public KContext() {
        super(ContextFactory.getGlobal());
        setLanguageVersion(VERSION_ES6);
        // interpreted, so that the instruction count and the call depth are watched
        setOptimizationLevel(-1);
        setWrapFactory(new WrapFactory() {
            @Override
            public Object wrap(Context cx, Scriptable scope, Object obj, Class<?> staticType) {
                if (obj instanceof BigDecimal && decimalScale >= 0) {
                    obj = ((BigDecimal) obj).setScale(decimalScale, roundingMode);
                }
                return super.wrap(cx, scope, obj, staticType);
            }
        });
    }

    /** The context the thread runs a script in, or null when it runs none. */
    public static KContext get() {
        Context cx = Context.getCurrentContext();
        return cx instanceof KContext ? (KContext) cx : null;
    }

    public VarProvider getVarProvider() {
        return varProvider;
    }

    public void setVarProvider(VarProvider varProvider) {
        this.varProvider = varProvider;
    }

    /**
     * timeout: how long the run may take in ms (0 or less: no limit); debugTimeout: the same while
     * a debugger is attached, which the stand-in has not; maxStackDepth: the deepest call nesting
     * (-1: no limit); instructionThreshold: how many instructions run between two looks at the clock.
     */
    public void setLimit(long timeout, long debugTimeout, int maxStackDepth, int instructionThreshold) {
        this.timeout = timeout;
        if (maxStackDepth > 0) {
            setMaximumInterpreterStackDepth(maxStackDepth);
        }
        setInstructionObserverThreshold(instructionThreshold);
    }

    /** The script's beginBigDecimalScale: decimals handed to the script from then on carry this scale. */
    public void setDecimalScale(int scale, RoundingMode mode) {
        this.decimalScale = scale;
        this.roundingMode = mode;
    }

    /** Starts the run's clock. */
    public void start() {
        started = System.currentTimeMillis();
    }

    @Override
    protected void observeInstructionCount(int instructionCount) {
        if (timeout > 0 && System.currentTimeMillis() - started > timeout) {
            // an Error, so that no try/catch of the script can go on with the run
            throw new Error("script ran longer than " + timeout + " ms");
        }
    }
}
