/*
 * Records one edited row of an entry grid: its id, source id, catalog id and row index, plus the
 * filed list and the changeData list. Fields are public and also exposed through getters and
 * setters. The ids and index default to 0, and both lists start empty.
 */
package kd.epm.epbs.business.bd.manage;

import java.util.ArrayList;
import java.util.List;

public class ModelEntryGridChange {
	public long id;
	public long sourceid;	
	public long catalogid;
	public List<String> filed=new ArrayList<>();
	public List<String> changeData=new ArrayList<>();
	public int rowIndex;
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public List<String> getFiled() {
		return filed;
	}
	public void setFiled(List<String> filed) {
		this.filed = filed;
	}
	public List<String> getChangeData() {
		return changeData;
	}
	public void setChangeData(List<String> changeData) {
		this.changeData = changeData;
	}
	public int getRowIndex() {
		return rowIndex;
	}
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
	public long getSourceid() {
		return sourceid;
	}
	public void setSourceid(long sourceid) {
		this.sourceid = sourceid;
	}
	public long getCatalogid() {
		return catalogid;
	}
	public void setCatalogid(long catalogid) {
		this.catalogid = catalogid;
	}


}
