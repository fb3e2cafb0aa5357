/*
 * Holds the identifiers of one parameter setting: its number, plus an optional app number and
 * model id. Each constructor sets a different subset of these fields.
 */
package kd.epm.epbs.business.paramsetting.pojo;

public class ParamSettingPojo {
	private String number;
	private String appNum;
	private long modelId;

	/**
	 * With this constructor modelId stays at the primitive default 0 and appNum stays null until a
	 * setter assigns them.
	 */
	public ParamSettingPojo(String number) {
		this.number = number;
	}

	public ParamSettingPojo(long modelId, String number) {
		this.number = number;
		this.modelId = modelId;
	}

	public ParamSettingPojo(String appNum, long modelId, String number) {
		this.number = number;
		this.appNum = appNum;
		this.modelId = modelId;
	}


	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getAppNum() {
		return appNum;
	}

	public void setAppNum(String appNum) {
		this.appNum = appNum;
	}

	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}
}
