package kd.epm.epbs.business.permission.data.context;

import java.util.Collection;
import java.util.Map;

import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;

/**
 * 
 * 业务数据权限处理器
 */
public interface IBizDataPermHandler<T extends BizPermContext> { 
	
	
	/**
	 * 设置上下文
	 * @param _ctx
	 */
	void setContext(T _ctx);
	
	/**
	 * 收集所有相关业务权限数据
	 * @param entityId
	 * @param memb
	 */
	void beforeCollect(String entityId, DataPermMemItem memb);
	
	/**
	 * 解析出kv
	 * k为entityid,v为权限内的系id
	 */
	Map<String,Collection<Long>> afterCollect();
	
	/**
	 * All member ids the business handler covers, independent of any single collect.
	 */
	Collection<Long> getAllMemberIds();
	
	
}
