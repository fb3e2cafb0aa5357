// Stand-in of the host platform's OLAP dimension filter, written for this project: a dimension and the members kept.
package kd.bos.olap.dataSources;

import java.util.List;

public class DimensionFilterItem {
    private final String name;
    private List<String> values;

    public DimensionFilterItem(String name, List<String> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return name + " in " + values;
    }
}
