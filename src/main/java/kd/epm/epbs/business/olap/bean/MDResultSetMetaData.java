package kd.epm.epbs.business.olap.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The columns of a result set in row order: the dimensions, then the measures.
 */
public class MDResultSetMetaData implements Serializable {
	private final List<MDColumn> columns = new ArrayList<>();

	public MDResultSetMetaData(List<String> names) {
		for (int i = 0; i < names.size(); i++) {
			// The index is the position in names, which the row arrays follow.
			columns.add(new MDColumn(names.get(i), i));
		}
	}

	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * The column with the name, or null when the result has none.
	 */
	public MDColumn getColumn(String name) {
		// With duplicate names the first column wins.
		return columns.stream().filter(c -> c.getMdName().equals(name)).findFirst().orElse(null);
	}
}
