// Stand-in of the host platform's entity field property, written for this project.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    public ComboProp() {
        propertyType = String.class;
    }

    private List<ValueMapItem> comboItems = new ArrayList<>();
    private boolean comboValueCheck;
    private boolean groupControl;

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setComboValueCheck(boolean comboValueCheck) {
        this.comboValueCheck = comboValueCheck;
    }

    public void setGroupControl(boolean groupControl) {
        this.groupControl = groupControl;
    }
}
