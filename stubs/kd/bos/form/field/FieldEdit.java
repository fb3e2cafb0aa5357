// Stand-in of the host platform's form field edit control, written for this project.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

/**
 * An edit control on a form, bound to a field of the view's data model.
 */
public class FieldEdit extends Control {
    private String fieldKey;
    private final List<Tips> tips = new ArrayList<>();

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /**
     * Keeps the tips for the control; a null tips is ignored.
     */
    public void addTips(Tips tips) {
        if (tips != null) {
            this.tips.add(tips);
        }
    }

    private boolean mustInput;
    private boolean visible = true;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Shows or hides the control; the key names it on the client. */
    public void setVisible(String key, boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
