/*
 * Maps an MQMessage's type to a new IConsumer instance on each call; only Type_Audit_Summary_Log
 * is mapped, to AuditSummaryLogConsumer.
 */
package kd.epm.epbs.business.mq.consumer;

import kd.epm.epbs.common.mq.MQMessage;
import kd.epm.epbs.common.mq.MQMessageTypeEnum;
import kd.epm.epbs.common.mq.consumer.IConsumer;

/**
 * @description 消息消费者工厂
 */
public class MessageConsumerFactory {

    /**
     * 根据消息类型获取对应的消费者
     *
     * @param msg
     * @return 通用消费者
     */
    public static IConsumer getConsumer(MQMessage msg) {
        IConsumer consumer = null;
        MQMessageTypeEnum type = msg.getMessageType();
        // A null message type makes this switch throw NullPointerException.
        switch (type) {
            case Type_Audit_Summary_Log:
                consumer = new AuditSummaryLogConsumer();
                break;
        }
        // Any unmapped type leaves consumer null and raises a RuntimeException, which
        // MQConsumerFacade turns into a discard.
        if (null == consumer) {
            throw new RuntimeException(String.format("not fount %s's consumer ", msg.getMessageType()));
        }
        return consumer;
    }

}
