/*
 * Permission context backed by the dimension member caches that hands out a DefaultDataPermHandler
 * bound to itself.
 */
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.enums.DataPermTypeEnum;

//基础平台的数据权限上下文，使用的是维度成员缓存
public class EpbsPermContext extends PermContext{


	public EpbsPermContext(Long modelId, DataPermTypeEnum dataPermType) {
		super(modelId, dataPermType);
	}

	@Override
	public IDimDataPermHandler getHandler() {
		// A new handler on each call, so handlers share no state.
		DefaultDataPermHandler handler = new DefaultDataPermHandler();
		handler.setContext(this);
		return handler;
	}
}
