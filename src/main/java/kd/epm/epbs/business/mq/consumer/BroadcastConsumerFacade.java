/*
 * Handles a broadcast message by parsing its string form into an MQMessage, logging it, and
 * passing it to the consumer that BroadcastConsumerFactory picks for its type. Every Throwable,
 * including parse and lookup failures, is caught and logged, so the method never throws back to
 * the broadcast caller.
 */
package kd.epm.epbs.business.mq.consumer;

import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.mq.MQMessage;
import kd.epm.epbs.common.mq.consumer.IBroadcastConsumer;
import kd.epm.epbs.common.util.ThrowableHelper;

/**
 * @description 广播消息消费者门面
 */
public class BroadcastConsumerFacade {

    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, BroadcastConsumerFacade.class);

    public static void onMessage(Object message) {
        try {
            MQMessage msg = MQMessage.cast(message.toString());
            log.info(String.format("broadcast-consumer, message-->%s", msg.genSendMQFormatMessage()));
            // getConsumer throws for every message type, so control goes to the catch block before
            // consumer.onMessage runs.
            IBroadcastConsumer consumer = BroadcastConsumerFactory.getConsumer(msg);
            consumer.onMessage(msg);
        } catch (Throwable e) {
            // 不向外抛出异常，只记录日志
            log.error(String.format("broadcast-consumer-error, message is::%s", ThrowableHelper.toString(e)));
        }
    }

}
