// Stand-in of the host platform's common base-data filter column, written for this project.
package kd.bos.filter;

import kd.bos.entity.filter.FilterField;

/**
 * A filter-panel column that picks rows of a base data.
 */
public class CommonBaseDataFilterColumn extends FilterColumn {
    private final FilterField filterField;

    public CommonBaseDataFilterColumn(FilterField filterField) {
        this.filterField = filterField;
    }

    public FilterField getFilterField() {
        return filterField;
    }
}
