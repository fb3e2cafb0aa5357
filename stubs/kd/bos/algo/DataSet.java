// Stand-in of the host platform's data set, written for this project: rows read once, front to back.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    /** A data set of the rows not read yet, which leaves this one unread. */
    DataSet copy();

    /** The rows not read yet, each distinct row once, in first-seen order; reads this data set to its end. */
    default DataSet distinct() {
        Set<List<Object>> rows = new LinkedHashSet<>();
        int count = getRowMeta().getFieldCount();
        for (Row row : this) {
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                values[i] = row.get(i);
            }
            rows.add(Arrays.asList(values));
        }
        List<Object[]> distinct = new ArrayList<>();
        rows.forEach(r -> distinct.add(r.toArray()));
        return new MemoryDataSet(getRowMeta(), distinct);
    }
}
