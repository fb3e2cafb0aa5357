/*
 * Contract for handlers that turn dimension permission items into member ids or numbers, bound to
 * a PermContext subtype through setContext.
 */
package kd.epm.epbs.business.permission.data.context;

import java.util.Collection;

import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.SinglePermDimItem;

/**
 * 维度数据权限处理器
 * @param <T>
 */
public interface IDimDataPermHandler<T extends PermContext> { 
	
	
	/**
	 * 设置上下文
	 * @param _ctx
	 */
	void setContext(T _ctx);
	
	/**
	 * 收集id
	 * @param singlePermDimItem
	 * @param singlePermMemItem
	 */
	Collection<Long> collect(SinglePermDimItem singlePermDimItem,DataPermMemItem singlePermMemItem);
	
	/**
	 * 收集number
	 * @param singlePermDimItem
	 * @param singlePermMemItem
	 */
	Collection<String> collectNums(SinglePermDimItem singlePermDimItem,DataPermMemItem singlePermMemItem);
	
	/**
	 * Member ids for the dimension as a whole rather than for one permission item.
	 */
	Collection<Long> getMemeberIds(SinglePermDimItem singlePermDimItem);
	
	/**
	 * Number counterpart of getMemeberIds.
	 */
	Collection<String> getMemeberNumber(SinglePermDimItem singlePermDimItem);
	
}
