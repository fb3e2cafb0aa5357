// Stand-in of the host platform's form field edit control, written for this project.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Combo (drop-down) edit with its caption and items.
 */
public class ComboEdit extends FieldEdit {
    private LocaleString caption;
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
