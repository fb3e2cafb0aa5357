// Stand-in of the host platform's message queues, written for this project: in-process queues. A published message
// goes at once, on the publishing thread, to the consumer of its queue; what the consumer did with it (acked or
// discarded) is kept by message id. The apps' queue settings are "mq/queues.properties" on the classpath (queue =
// consumer class); the consumer is made once, with its no-argument constructor.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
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

    /** Delivers the message to the queue's consumer and returns the message id. */
    public static String publish(String queue, Object message) {
        MessageConsumer consumer = CONSUMERS.computeIfAbsent(queue, MessageQueues::configured);
        if (consumer == null) {
            throw new IllegalStateException("no consumer for queue " + queue);
        }
        String id = UUID.randomUUID().toString();
        consumer.onMessage(message, id, false, ACKER);
        return id;
    }

    /** The consumer the queue settings name for the queue; null when none does. */
    private static MessageConsumer configured(String queue) {
        Properties queues = new Properties();
        try {
            for (URL url : Collections.list(MessageQueues.class.getClassLoader().getResources("mq/queues.properties"))) {
                try (InputStream in = url.openStream()) {
                    queues.load(in);
                }
            }
            String className = queues.getProperty(queue);
            return className == null ? null : (MessageConsumer) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ACKED, DISCARDED, or null while the consumer has settled nothing. */
    public static String getState(String messageId) {
        return STATES.get(messageId);
    }
}
