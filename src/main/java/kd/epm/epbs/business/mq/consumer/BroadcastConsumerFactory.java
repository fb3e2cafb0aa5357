/*
 * Chooses an IBroadcastConsumer for a message by its type and is called only through
 * BroadcastConsumerFacade, which catches and logs the RuntimeException raised here.
 */
package kd.epm.epbs.business.mq.consumer;

import kd.epm.epbs.common.mq.MQMessage;
import kd.epm.epbs.common.mq.consumer.IBroadcastConsumer;

/**
 * @description 广播消息消费者工厂
 */
public class BroadcastConsumerFactory {

    /**
     * 根据消息类型获取对应的消费者，当前没有可用的广播消费者，总是抛出异常
     *
     * @param msg
     * @return 通用消费者
     */
    public static IBroadcastConsumer getConsumer(MQMessage msg) {
        throw new RuntimeException(String.format("not fount %s's consumer ", msg.getMessageType()));
    }
}
