/*
 * Serves as the base for script-visible outline nodes identified by a number string, which
 * subclasses pair with an outline. Scripts can read only the number property. equals and
 * scriptCompareTo match a node against another node or a plain string, ignoring case.
 */
package kd.epm.epbs.business.rules.function;

import kd.bos.script.ScriptComparable;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSObject;
import kd.epm.epbs.business.rules.api.IOutline;
import kd.epm.epbs.business.rules.exception.RuleException;

@KSObject
abstract class ScriptNode implements ScriptComparable, ScriptObject {

    protected String number;

    protected ScriptNode(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    protected abstract IOutline getOutline();

    public Object __getUndefinedProperty(String propertyName) {
        // Any name other than number, including null or empty, raises a RuleException carrying
        // this node's number.
        if (propertyName != null && !propertyName.isEmpty() && propertyName.equals("number")) {
            return this.number;
        } else {
            throw new RuleException(String.format("%s not supported property [%s] operate", this.number, propertyName));
        }
    }

    @Override
    public boolean equals(Object obj) {
        String other;
        if (obj instanceof ScriptNode) {
            other = ((ScriptNode) obj).number;
        } else {
            if (!(obj instanceof String)) {
                return false;
            }

            other = (String) obj;
        }

        // Example: a node numbered Abc equals both the string "ABC" and a node numbered abc.
        return this.number.equalsIgnoreCase(other);
    }

    public int scriptCompareTo(Object o) {
        String other;
        if (o instanceof ScriptNode) {
            other = ((ScriptNode) o).number;
        } else {
            // Arguments that are neither nodes nor strings, null included, always return -1.
            if (!(o instanceof String)) {
                return -1;
            }

            other = (String) o;
        }

        return this.number.compareToIgnoreCase(other);
    }

    @Override
    public String toString() {
        return this.number;
    }
}
