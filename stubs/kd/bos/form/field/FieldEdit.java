// Stand-in of the host platform's form field edit control, written for this project.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/**
 * An edit control on a form, bound to a field of the view's data model.
 */
public class FieldEdit extends Control {
    private String key;
    private String fieldKey;
    private IDataModel model;
    private IFormView view;
    private final List<Tips> tips = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /**
     * Keeps the tips for the control; a null tips is ignored.
     */
    public void addTips(Tips tips) {
        if (tips != null) {
            this.tips.add(tips);
        }
    }

    public List<Tips> getTips() {
        return tips;
    }
}
