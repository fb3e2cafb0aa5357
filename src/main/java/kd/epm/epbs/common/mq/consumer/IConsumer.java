package kd.epm.epbs.common.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.epm.epbs.common.mq.MQMessage;

/**
 * Handles one type of message from the module's queues; throwing makes the message be discarded.
 */
public interface IConsumer {
    /**
     * Throwing discards the message instead of retrying it, so catch anything whose loss is not
     * acceptable.
     */
    void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker);
}
