// Stand-in of the host platform's message acknowledgement, written for this project.
package kd.bos.mq;

public interface MessageAcker {
    /** The message was handled; it leaves the queue. */
    void ack(String messageId);

    /** The message can not be handled; it leaves the queue unhandled. */
    void discard(String messageId);
}
