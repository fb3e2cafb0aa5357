// Stand-in of the host platform's form designer field metadata, written for this project.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

/**
 * Combo (drop-down) field with its items.
 */
public class ComboField extends Field {
    private List<ComboItem> items = new ArrayList<>();
    private boolean comboValueCheck = true;

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    public void setComboValueCheck(boolean comboValueCheck) {
        this.comboValueCheck = comboValueCheck;
    }
}
