// Stand-in of the host platform's message queues, written for this project: in-process queues. A published message
// goes at once, on the publishing thread, to the consumer registered for its queue; what the consumer did with it
// (acked or discarded) is kept by message id.
package kd.bos.mq;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MessageQueues {
    public static final String ACKED = "acked";
    public static final String DISCARDED = "discarded";

    private static final Map<String, MessageConsumer> CONSUMERS = new ConcurrentHashMap<>();
    private static final Map<String, String> STATES = new ConcurrentHashMap<>();
    private static final MessageAcker ACKER = new MessageAcker() {
        @Override
        public void ack(String messageId) {
            STATES.put(messageId, ACKED);
        }

        @Override
        public void discard(String messageId) {
            STATES.put(messageId, DISCARDED);
        }
    };

    private MessageQueues() {
    }

    /** The consumer of the queue, as the platform reads it from the app's queue settings. */
    public static void register(String queue, MessageConsumer consumer) {
        CONSUMERS.put(queue, consumer);
    }

    /** Delivers the message to the queue's consumer and returns the message id. */
    public static String publish(String queue, Object message) {
        MessageConsumer consumer = CONSUMERS.get(queue);
        if (consumer == null) {
            throw new IllegalStateException("no consumer for queue " + queue);
        }
        String id = UUID.randomUUID().toString();
        consumer.onMessage(message, id, false, ACKER);
        return id;
    }

    /** ACKED, DISCARDED, or null while the consumer has settled nothing. */
    public static String getState(String messageId) {
        return STATES.get(messageId);
    }
}
