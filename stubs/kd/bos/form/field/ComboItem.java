// Stand-in of the host platform's form field edit control, written for this project.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One item of a combo edit: its caption and value.
 */
public class ComboItem {
    private LocaleString caption;
    private String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }
}
