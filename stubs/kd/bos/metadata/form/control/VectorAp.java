// Stand-in of the host platform's form designer icon appearance, written for this project.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.metadata.form.ControlAp;

/**
 * Design-time look of an icon drawn from a font class.
 */
public class VectorAp extends ControlAp {
    private String fontClass;

    public String getfontClass() {
        return fontClass;
    }

    public void setfontClass(String fontClass) {
        this.fontClass = fontClass;
    }

    /** An icon keyed by the ap's key, with its font class. */
    @Override
    public Control buildRuntimeControl() {
        Vector vector = new Vector();
        vector.setKey(getKey());
        vector.setFontClass(fontClass);
        return vector;
    }
}
