// Stand-in of the host platform's data set, written for this project: rows read once, front to back.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
