/*
 * Holds two raw lists, one for the fields shown for selection and one for the actual fields; each
 * can be replaced through its setter, and its getter returns the live list.
 */
package kd.epm.epbs.business.bd.manage;

import java.util.ArrayList;
import java.util.List;

public class ModelCustomSelectField {
	/*选择字段*/
	List showField=new ArrayList();
	/*实际字段*/
	List actualField=new ArrayList();
	
	public List getShowField() {
		return showField;
	}
	public void setShowField(List showField) {
		this.showField = showField;
	}
	public List getActualField() {
		return actualField;
	}
	public void setActualField(List actualField) {
		this.actualField = actualField;
	}
	
	
}
