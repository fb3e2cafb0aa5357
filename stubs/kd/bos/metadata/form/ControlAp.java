// Stand-in of the host platform's form designer control appearance, written for this project.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/**
 * Design-time look of a control on a form: its id, key, caption, lock, colour and width; a
 * runtime control is built from it.
 */
public class ControlAp {
    private String id;
    private String key;
    private LocaleString name;
    private String lock;
    private String foreColor;
    private String width;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The states the control is locked in, e.g. "new,edit"; null when never locked. */
    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    /** The width, e.g. "100%" or "120px". */
    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    /** The runtime control this look stands for, keyed by the ap's key. */
    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(getKey());
        return control;
    }
}
