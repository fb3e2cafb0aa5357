/*
 * Adds a business number and an optional business handler, null by default.
 */
package kd.epm.epbs.business.permission.data.context;

public interface  IBizPermContext extends IPermContext{

	public String getBizNum();

	public void setBizNum(String bizNum);
	
	default IBizDataPermHandler getBizHandler() {
		return null;
	}
	
}
