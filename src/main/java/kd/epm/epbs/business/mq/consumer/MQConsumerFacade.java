/*
 * Entry point for typed MQ messages. It parses the raw payload into an MQMessage, asks
 * MessageConsumerFactory for the consumer of its type, runs it, logs the elapsed time and
 * acknowledges. Any Exception from lookup or consumption discards the message rather than leaving
 * it for redelivery.
 */
package kd.epm.epbs.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.mq.MQMessage;
import kd.epm.epbs.common.mq.consumer.IConsumer;

/**
 * @description 消息消费者门面
 */
public class MQConsumerFacade implements MessageConsumer {

    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, MQConsumerFacade.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        // Parsing happens before the try, so a malformed payload throws to the MQ framework with
        // neither ack nor discard.
        MQMessage msg = MQMessage.cast(message.toString());
        try {
            log.startWatch();
            // 获取具体的消费者
            IConsumer consumer = MessageConsumerFactory.getConsumer(msg);
            consumer.onMessage(msg, messageId, resend, acker);
            log.infoEnd(String.format("epbs-consumer message-->%s", msg.genSendMQFormatMessage()));
            // 消息确认
            acker.ack(messageId);
        } catch (Exception e) {
            // 丢弃该条消息
            acker.discard(messageId);
            log.error(String.format("epbs-consumer-error,message is::%s", msg.genSendMQFormatMessage()), e);
        }
    }

}
