package kd.epm.epbs.business.olap.bean;

import java.io.Serializable;

/**
 * One row of a result set: a value per column of its metadata.
 */
public class Row implements Serializable {
	private final MDResultSetMetaData metaData;
	private final Object[] values;

	public Row(MDResultSetMetaData metaData, Object[] values) {
		this.metaData = metaData;
		// The array is kept, not copied; a change to it changes the row.
		this.values = values;
	}

	/**
	 * The value of the column; null when it is empty or the result has no such column.
	 */
	public Object get(String column) {
		MDColumn c = metaData.getColumn(column);
		return c == null ? null : values[c.getColIndex()];
	}

	public Object get(int colIndex) {
		// An index outside the columns throws ArrayIndexOutOfBoundsException.
		return values[colIndex];
	}

	/**
	 * Package-private, so only classes of this package change a row's values.
	 */
	void set(int colIndex, Object value) {
		values[colIndex] = value;
	}
}
