// Stand-in of the host platform's OLAP save command, written for this project: writes cells, one row of member
// names (one per dimension, in order) followed by one value per measure. Dimensions of the cube left out take their
// default member.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SaveCommandInfo extends CommandInfo {
    private final List<String> dimensions = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void addDims(String... dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public void addMeasures(String... names) {
        measures.addAll(Arrays.asList(names));
    }

    /** Members of the dimensions, then values of the measures. */
    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SAVE ").append(dimensions).append(measures);
        rows.forEach(r -> sb.append(' ').append(Arrays.toString(r)));
        return sb.toString();
    }
}
