// Stand-in of the host platform's OLAP reader, written for this project: the rows of one query, read front to back.
package kd.bos.olap.dataSources;

import java.util.Iterator;
import java.util.List;

public class OlapDataReader implements AutoCloseable {
    private final Iterator<Object[]> rows;
    private final int fieldCount;
    private Object[] current;
    private boolean closed;

    OlapDataReader(List<Object[]> rows, int fieldCount) {
        this.rows = rows.iterator();
        this.fieldCount = fieldCount;
    }

    /** Moves to the next row; false when there is none or the reader is closed. */
    public boolean next() {
        if (closed || !rows.hasNext()) {
            current = null;
            return false;
        }
        current = rows.next();
        return true;
    }

    public int getFieldCount() {
        return fieldCount;
    }

    /** Copies the current row's values into the array: the measures, then the dimension members. */
    public void getValues(Object[] values) {
        System.arraycopy(current, 0, values, 0, fieldCount);
    }

    @Override
    public void close() {
        closed = true;
    }
}
