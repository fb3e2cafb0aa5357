package kd.epm.epbs.business.olap.bean;

import kd.bos.olap.dataSources.OlapDataReader;

/**
 * Streams the rows of one query: each next reads one more row from the OLAP reader, so only the
 * current row is held and the whole-set operations see no rows. Closing it closes the reader and
 * its connection.
 */
public class MDResultSetReader extends MDResultSet {

	private CellSetResultSet cellSet;

	private Object[] values;

	private Row current;

	private int fetched;

	/**
	 * Keeps the cell set to read from; nothing is read yet.
	 */
	@Override
	public void populate(CellSetResultSet cs) {
		start(cs);
		this.cellSet = cs;
		// Sized once and reused for every read; toRow copies the values out.
		this.values = new Object[cs.getOlapDataReader().getFieldCount()];
	}

	/**
	 * Reads on to the next row that is not left out.
	 */
	@Override
	public boolean next() {
		OlapDataReader reader = cellSet.getOlapDataReader();
		// Cleared first, so after the last row getRow gives null.
		current = null;
		// May read many rows to skip those toRow leaves out.
		while (current == null && reader.next()) {
			reader.getValues(values);
			current = toRow(cellSet, values);
		}
		if (current != null) {
			// Counts only rows returned, not rows skipped.
			fetched++;
		}
		return current != null;
	}

	@Override
	public void beforeFirst() {
		// merger and mergerReduce call this on their argument, so a reader cannot be merged into
		// another set.
		throw new UnsupportedOperationException("MDResultSetReader reads forward only");
	}

	/**
	 * The rows read so far.
	 */
	@Override
	public int getFetchSize() {
		return fetched;
	}

	@Override
	public Row getRow() {
		return current;
	}

	@Override
	public void close() {
		// Without populate there is nothing to close. The reader is closed before its connection.
		if (cellSet != null) {
			cellSet.getOlapDataReader().close();
			cellSet.getConnection().close();
		}
	}
}
