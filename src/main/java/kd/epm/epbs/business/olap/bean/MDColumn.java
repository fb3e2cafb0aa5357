/*
 * Pairs a column name with its column index; toString prints both, for example "idx:2
 * name:Entity".
 */
package kd.epm.epbs.business.olap.bean;

import java.io.Serializable;

public class MDColumn implements Serializable {
	private String name;
	private int colIndex;

	public MDColumn(String name, int colIndex) {
		this.name = name;
		this.colIndex = colIndex;
	}

	public String getMdName() {
		return this.name;
	}

	public int getColIndex() {
		return colIndex;
	}

	public String toString() {
		return String.format("idx:%d name:%s", colIndex, name);
	}
}
