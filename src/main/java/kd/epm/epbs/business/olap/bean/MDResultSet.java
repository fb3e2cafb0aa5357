package kd.epm.epbs.business.olap.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.olap.dataSources.OlapDataReader;
import kd.epm.epbs.business.olap.ISqlLazyFilter;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.common.util.Pair;

/**
 * The rows of one query held in memory, columns in the order dimensions then measures; a cursor
 * walks them like java.sql.ResultSet.
 */
public class MDResultSet implements IMDResultSet {

	/**
	 * Replaced by start; until then it has no columns.
	 */
	protected MDResultSetMetaData metaData = new MDResultSetMetaData(new ArrayList<>());

	private List<String> dimensions = new ArrayList<>();

	private List<String> measures = new ArrayList<>();

	private final List<Row> rows = new ArrayList<>();

	/**
	 * -1 is before the first row; next moves first and then tests.
	 */
	private int cursor = -1;

	/**
	 * Reads every row of the cell set.
	 */
	@Override
	public void populate(CellSetResultSet cs) {
		start(cs);
		OlapDataReader reader = cs.getOlapDataReader();
		// One array is reused for every read; toRow copies into a new array, so rows never share
		// it.
		Object[] values = new Object[reader.getFieldCount()];
		while (reader.next()) {
			reader.getValues(values);
			Row row = toRow(cs, values);
			if (row != null) {
				rows.add(row);
			}
		}
	}

	/**
	 * Same as populate: the cell set carries every measure asked for.
	 */
	public void populates(CellSetResultSet cs) {
		populate(cs);
	}

	protected void start(CellSetResultSet cs) {
		// The cell set lists dimensions and then measures, so every name but the last
		// measures.size() is a dimension. [Entity, Account, Amount] with measure Amount gives
		// dimensions [Entity, Account].
		this.dimensions = new ArrayList<>(cs.getMetaData().subList(0, cs.getMetaData().size() - cs.getMeasures().size()));
		this.measures = new ArrayList<>(cs.getMeasures());
		this.metaData = new MDResultSetMetaData(cs.getMetaData());
	}

	/**
	 * Turns reader values (measures, then dimensions) into a row; null when the row is left out: a
	 * lazy filter refuses one of its members, the checker finds it invalid, or every measure is
	 * empty while nulls are not included. An empty member takes the checker's default.
	 */
	protected Row toRow(CellSetResultSet cs, Object[] values) {
		Object[] cols = new Object[dimensions.size() + measures.size()];
		boolean allNull = true;
		for (int i = 0; i < measures.size(); i++) {
			// The reader gives measures first; the row puts them after the dimensions. [100, E1,
			// A1] becomes [E1, A1, 100].
			cols[dimensions.size() + i] = values[i];
			allNull &= values[i] == null;
		}
		// Tested before members are resolved, so dropped rows skip the checker and filters. With
		// no measures, allNull stays true and every row is dropped unless nulls are included.
		if (allNull && !cs.isIncludeNull()) {
			return null;
		}
		for (int i = 0; i < dimensions.size(); i++) {
			String dim = dimensions.get(i);
			Object member = values[measures.size() + i];
			String code = cs.getDataChecker().getOrDefault(dim, member == null ? null : member.toString());
			Set<ISqlLazyFilter> filters = cs.getLazyFilters() == null ? null : cs.getLazyFilters().get(dim);
			// Every filter of the dimension must accept the resolved code.
			if (filters != null && !filters.stream().allMatch(f -> f.filter(code))) {
				return null;
			}
			cols[i] = code;
		}
		Row row = new Row(metaData, cols);
		return isValidated(cs.getModelNum(), row, cs.getDataChecker()) ? row : null;
	}

	public int getCount() {
		return rows.size();
	}

	@Override
	public boolean next() {
		// The cursor keeps moving past the end; until beforeFirst, getRow then throws
		// IndexOutOfBoundsException, as it does before the first next.
		return ++cursor < rows.size();
	}

	@Override
	public void beforeFirst() {
		cursor = -1;
	}

	@Override
	public int getFetchSize() {
		return rows.size();
	}

	@Override
	public String getString(String column) {
		Object v = getOriginalValue(column);
		return v == null ? null : v.toString();
	}

	@Override
	public Date getDate(String column) {
		// A value that is not a Date throws ClassCastException.
		return (Date) getOriginalValue(column);
	}

	@Override
	public BigDecimal getBigDecimal(String column) {
		Object v = getOriginalValue(column);
		// Other values go through their text, so "12.50" gives 12.50 and non-numeric text throws
		// NumberFormatException.
		return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
	}

	@Override
	public int getInt(String column) {
		BigDecimal v = getBigDecimal(column);
		// Null reads as 0; the fraction is cut off, so 12.9 gives 12.
		return v == null ? 0 : v.intValue();
	}

	@Override
	public Object getOriginalValue(String column) {
		return getRow().get(column);
	}

	@Override
	public Row getRow() {
		return rows.get(cursor);
	}

	@Override
	public void close() {
		// Only the rows are dropped; the cursor is not reset.
		rows.clear();
	}

	@Override
	public MDResultSetMetaData getMetaData() {
		return metaData;
	}

	@Override
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	/**
	 * Every row as its dimension members joined with "|" to its first measure's value.
	 */
	@Override
	public Map<String, Object> asMap() {
		return asMap(JOIN_ON_OLAPCOMBO, dimensions);
	}

	/**
	 * Every row as the members of dims, joined with the separator in that order, to its first
	 * measure's value; a later row with the same key wins.
	 */
	@Override
	public Map<String, Object> asMap(String separator, List<String> dims) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (Row row : rows) {
			// A missing member becomes "null" in the key, so E1 and A1 with 100 give "E1|A1" ->
			// 100.
			map.put(dims.stream().map(d -> String.valueOf(row.get(d))).collect(Collectors.joining(separator)),
					measures.isEmpty() ? null : row.get(measures.get(0)));
		}
		return map;
	}

	/**
	 * Appends the other set's rows (read from its start); their columns must be these columns.
	 */
	@Override
	public void merger(IMDResultSet mdResultSet) {
		// The other set is rewound, so an MDResultSetReader, which cannot rewind, cannot be merged
		// in.
		mdResultSet.beforeFirst();
		while (mdResultSet.next()) {
			// Rows are shared, not copied; adding measures into one later changes it in the set it
			// came from too.
			rows.add(mdResultSet.getRow());
		}
	}

	/**
	 * Like merger, but a row whose members equal a row already here adds its measures into it.
	 */
	@Override
	public void mergerReduce(IMDResultSet mergedRs) {
		// Lists compare element by element. With duplicate members already here, the last row
		// takes the sums.
		Map<List<Object>, Row> byMembers = new HashMap<>();
		rows.forEach(r -> byMembers.put(members(r), r));
		mergedRs.beforeFirst();
		while (mergedRs.next()) {
			Row add = mergedRs.getRow();
			Row row = byMembers.get(members(add));
			if (row == null) {
				rows.add(add);
				// Also indexed, so a later duplicate from the same set adds into it.
				byMembers.put(members(add), add);
				continue;
			}
			for (int i = dimensions.size(); i < metaData.getColumnCount(); i++) {
				Object a = row.get(i);
				Object b = add.get(i);
				// Null plus a value keeps the value, and two nulls stay null; sums go through
				// BigDecimal text, so 1.5 and 2 give 3.5. Columns match by index, so both sets
				// need one order.
				row.set(i, a == null ? b : b == null ? a : new BigDecimal(a.toString()).add(new BigDecimal(b.toString())));
			}
		}
	}

	private List<Object> members(Row row) {
		List<Object> key = new ArrayList<>();
		for (int i = 0; i < dimensions.size(); i++) {
			key.add(row.get(i));
		}
		return key;
	}

	/**
	 * Adds an empty row for every combination of the builder's filter members of dims that no row
	 * has yet.
	 */
	@Override
	public void makeup(SQLBuilder sqlbuilder, List<String> dims) {
		// A dimension with no filter has no members, which leaves no combination and adds nothing.
		addMissing(dims, d -> {
			Pair<String, String[]> f = sqlbuilder.getFilter(d);
			return f == null ? new String[0] : f.p2;
		});
	}

	/**
	 * Adds an empty row for every combination of the given members of mdDims that no row has yet;
	 * the dimension noShowRelDimKey is left out of the combinations.
	 */
	@Override
	public void addAllMembers(List<String> mdDims, HashMap<String, String[]> members, String noShowRelDimKey) {
		// A null noShowRelDimKey leaves every dimension in.
		List<String> dims = mdDims.stream().filter(d -> !d.equals(noShowRelDimKey)).collect(Collectors.toList());
		addMissing(dims, d -> members.getOrDefault(d, new String[0]));
	}

	private void addMissing(List<String> dims, Function<String, String[]> membersOf) {
		List<Map<String, String>> combos = new ArrayList<>();
		combos.add(new HashMap<>());
		for (String d : dims) {
			List<Map<String, String>> next = new ArrayList<>();
			for (Map<String, String> c : combos) {
				// The combinations multiply: 2 entities by 3 accounts give 6. No dimensions give
				// one empty combination, which matches any row and adds an all-null row only to an
				// empty set.
				for (String m : membersOf.apply(d)) {
					Map<String, String> more = new HashMap<>(c);
					more.put(d, m);
					next.add(more);
				}
			}
			combos = next;
		}
		for (Map<String, String> combo : combos) {
			// Each combination is tested against every row, and members must equal the stored
			// value exactly.
			boolean present = rows.stream().anyMatch(r -> combo.entrySet().stream().allMatch(e -> e.getValue().equals(r.get(e.getKey()))));
			if (!present) {
				Object[] values = new Object[metaData.getColumnCount()];
				combo.forEach((d, m) -> {
					MDColumn c = metaData.getColumn(d);
					// A dimension this set has no column for is left out of the new row.
					if (c != null) {
						values[c.getColIndex()] = m;
					}
				});
				// The measures of the added row stay null.
				rows.add(new Row(metaData, values));
			}
		}
	}
}
