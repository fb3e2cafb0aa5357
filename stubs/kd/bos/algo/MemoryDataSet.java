// Stand-in of the host platform's data set, written for this project: rows already read into memory.
package kd.bos.algo;

import java.util.List;
import java.util.NoSuchElementException;

public class MemoryDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int next;

    public MemoryDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(next++));
    }

    @Override
    public DataSet copy() {
        return new MemoryDataSet(meta, rows.subList(next, rows.size()));
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
