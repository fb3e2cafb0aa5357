// Stand-in of the host platform's OLAP query, written for this project: the dimensions and measures read and the
// members each filtered dimension keeps. The reader returns the measures first, then the dimensions.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCommandInfo extends CommandInfo {
    private final List<String> dimensions = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final List<DimensionFilterItem> filter = new ArrayList<>();
    private boolean excludeNull;
    private boolean excludeDynamicCalcResult;
    private boolean includeDynamicMemberWhenNullFilter;
    private boolean excludeNullOrDefault;
    private int top;

    public void addDims(String... dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public void addMeasures(String... names) {
        measures.addAll(Arrays.asList(names));
    }

    public void addFilter(String dimension, String... members) {
        filter.add(new DimensionFilterItem(dimension, new ArrayList<>(Arrays.asList(members))));
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public boolean getExcludeNull() {
        return excludeNull;
    }

    /** Rows whose measures are all empty are left out. */
    public void setExcludeNull(boolean excludeNull) {
        this.excludeNull = excludeNull;
    }

    public boolean getExcludeDynamicCalcResult() {
        return excludeDynamicCalcResult;
    }

    /** Dynamically calculated members give no rows. */
    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }

    public boolean getIncludeDynamicMemberWhenNullFilter() {
        return includeDynamicMemberWhenNullFilter;
    }

    public void setIncludeDynamicMemberWhenNullFilter(boolean include) {
        this.includeDynamicMemberWhenNullFilter = include;
    }

    public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
        this.excludeNullOrDefault = excludeNullOrDefault;
    }

    /** The most rows returned; 0 or less means no limit. */
    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    @Override
    public String toString() {
        return "SELECT " + measures + " BY " + dimensions + " WHERE " + filter + (top > 0 ? " TOP " + top : "");
    }
}
