/*
 * Represents a dimension in rule scripts by its number and exposes it as a Rhino Callable;
 * equality, ordering and the number property come from ScriptNode, and both getOutline and call
 * return null.
 */
package kd.epm.epbs.business.rules.function;

import kd.bos.script.annotations.KSObject;
import kd.epm.epbs.business.rules.api.IOutline;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

@KSObject
public class ScriptDimension extends ScriptNode implements Callable {

    protected ScriptDimension(String number) {
        super(number);
    }

    @Override
    public IOutline getOutline() {
        return null;
    }

    public Object call(Context context, Scriptable scriptable, Scriptable scriptable1, Object[] objects) {
        return null;
    }


}
