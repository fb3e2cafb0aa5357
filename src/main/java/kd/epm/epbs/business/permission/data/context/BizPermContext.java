/*
 * Abstract permission context that adds a business number to the model and permission type kept by
 * PermContext.
 */
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.enums.DataPermTypeEnum;

//业务数据权限
public abstract class BizPermContext extends PermContext implements IBizPermContext {


	private String bizNum;
	
	public BizPermContext(Long modelId, String bizNum, DataPermTypeEnum dataPermType) {
		// Uses the model id as the business model id too, so the inherited bizModelIds set ends up
		// with one entry.
		this(modelId, modelId, bizNum, dataPermType);
	}
	
	public BizPermContext(Long modelId, Long bizModelId, String bizNum, DataPermTypeEnum dataPermType) {
		super(modelId, bizModelId, dataPermType);
		this.bizNum = bizNum;
	}
	
	@Override
	public String getBizNum() {
		return bizNum;
	}
	
	@Override
	public void setBizNum(String bizNum) {
		this.bizNum = bizNum;
	}
}
