// Stand-in of the host platform's flex base-data value condition, written for this project: the filter condition a
// flex field's base data is picked with.
package kd.bos.entity.flex;

import java.io.Serializable;

import kd.bos.entity.filter.FilterCondition;

public class FlexBDValueCondition implements Serializable {
    private static final long serialVersionUID = 1L;
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
