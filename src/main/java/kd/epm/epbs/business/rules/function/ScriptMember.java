/*
 * Wraps a dimension member for rule scripts as a number plus its owning ScriptDimension and a
 * numeric id. Equality and script comparison first require both members to belong to dimensions
 * with the same number, then defer to ScriptNode's case-insensitive number match. Undefined
 * elements are resolved as properties through ScriptNode.
 */
package kd.epm.epbs.business.rules.function;

import kd.bos.script.ScriptObject;
import kd.epm.epbs.business.rules.api.IOutline;

import java.util.Objects;

import org.mozilla.javascript.WrappedException;

public class ScriptMember extends ScriptNode implements ScriptObject {

    private ScriptDimension dimension;
    private long            id;

    /**
     * This constructor leaves dimension null, so getOutline and scriptCompareTo will fail
     * on such a member when they read the dimension.
     */
    public ScriptMember(String datamodelNum) {
        super(datamodelNum);
    }

    public ScriptDimension getDimension() {
        return dimension;
    }

    /**
     * This lookup tolerates a null dimension and is used by equals, so two members built without a
     * dimension count as having the same one.
     */
    private String dimensionNumber() {
        return dimension == null ? null : dimension.getNumber();
    }

    public ScriptMember(String number, ScriptDimension dimension, long id) {
        super(number);
        this.dimension = dimension;
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public IOutline getOutline() {
        return dimension.getOutline();
    }

    @Override
    public boolean equals(Object obj) {
        // Against a String or another kind of ScriptNode, the dimension check is skipped, so
        // member A equals the string "a" whatever its dimension.
        if (obj instanceof ScriptMember) {
            final ScriptMember other = (ScriptMember) obj;
            if (!Objects.equals(this.dimensionNumber(), other.dimensionNumber())) {
                return false;
            }
        }

        return super.equals(obj);
    }

    @Override
    public int scriptCompareTo(Object o) {
        if (o instanceof ScriptMember) {
            final ScriptMember other = (ScriptMember) o;
            // Differing dimension numbers give -1 whichever member is compared first; only members
            // of the same dimension are ordered by number.
            if (!this.dimension.getNumber().equals(other.dimension.getNumber())) {
                return -1;
            }
        }

        return super.scriptCompareTo(o);
    }

    /**
     * Only String keys are looked up, and the only property ScriptNode answers is number. Any
     * other key type raises an UnsupportedOperationException wrapped for Rhino in a
     * WrappedException.
     */
    public Object __getUndefinedElement(Object element) {
        if (element instanceof String) {
            return __getUndefinedProperty((String) element);
        }

        throw new WrappedException(new UnsupportedOperationException(String.format("%s not supported property [%s] operate", this.number, element)));
    }

    @Override
    public Object __getUndefinedProperty(String propertyName) {
        return super.__getUndefinedProperty(propertyName);
    }
}
