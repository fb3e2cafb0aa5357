// Stand-in of the host platform's form designer field metadata, written for this project.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;

/**
 * Text field.
 */
public class TextField extends Field {
    private int editStyle;

    /** How the text is edited, e.g. 1 for a plain input. */
    public int getEditStyle() {
        return editStyle;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    @Override
    public FieldEdit createEdit() {
        return new TextEdit();
    }
}
