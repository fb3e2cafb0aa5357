// Stand-in of the host platform's form designer control appearance, written for this project.
package kd.bos.metadata.form.control;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/**
 * Appearance of a field on a form: its caption, key, label layout and the field it shows.
 */
public class FieldAp extends ControlAp {
    private String fieldId;
    private String labelDirection;
    private boolean showTitle;
    private Field field;
    private boolean fireUpdEvt;
    private int fieldStyle;
    private Tips ctlTips;

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    public Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    /** The edit of the field, keyed by the ap's key and bound to the field's key. */
    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit = field == null ? new FieldEdit() : field.createEdit();
        edit.setKey(getKey());
        edit.setFieldKey(field == null ? getKey() : field.getKey());
        return edit;
    }
}
