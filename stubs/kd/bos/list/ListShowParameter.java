// Stand-in of the host platform's list show parameter, written for this project: a list form of a bill form, with
// the filter its rows are read with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    private final ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
    private boolean lookUp;
    private boolean showUsed = true;
    private boolean showApproved = true;
    private boolean multiSelect;

    /** The rows shown selected when the list opens. */
    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    /** Whether the list opens to pick rows for the page that opened it. */
    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The filter of the list's rows. */
    public static class ListFilterParameter {
        private QFilter filter;

        public QFilter getFilter() {
            return filter;
        }

        public void setFilter(QFilter filter) {
            this.filter = filter;
        }

        private final List<QFilter> qFilters = new ArrayList<>();
        private String orderBy;

        /** The filters the list's rows must all meet, besides the filter. */
        public List<QFilter> getQFilters() {
            return qFilters;
        }

        public String getOrderBy() {
            return orderBy;
        }

        public void setOrderBy(String orderBy) {
            this.orderBy = orderBy;
        }
    }
}
