// Stand-in of the host platform's bill list control, written for this project: the rows of a bill form shown in
// columns, read with the list's filter.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private String billFormId;
    private final List<IListColumn> listColumns = new ArrayList<>();
    private final ListShowParameter.ListFilterParameter filterParameter = new ListShowParameter.ListFilterParameter();

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The type of the bill form the list shows. */
    public EntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(billFormId);
    }

    /** The columns shown, in order. */
    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** The filter the list's rows are read with. */
    public ListShowParameter.ListFilterParameter getFilterParameter() {
        return filterParameter;
    }
}
