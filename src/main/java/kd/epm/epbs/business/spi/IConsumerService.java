/*
 * Declares the receiving side of form-to-form messaging, where a consumer form takes an IContext
 * payload in receiveMessage and answers with an EpbsOperationResult.
 */
package kd.epm.epbs.business.spi;

import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.annotation.KdInteractMethod;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface IConsumerService<T, K> {

    /**
     * 接收消息
     * @param context : 消息内容
     * @return: 返回结果
     */
	@KdInteractMethod
	EpbsOperationResult<K> receiveMessage(IContext<T> context);

}
