package kd.epm.epbs.common.mq.consumer;

import kd.epm.epbs.common.mq.MQMessage;

/**
 * Handles one type of broadcast message, which every node receives.
 */
public interface IBroadcastConsumer {
    /**
     * Every node runs this for the same message, so any side effect happens once per node.
     */
    void onMessage(MQMessage message);
}
