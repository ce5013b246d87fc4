// Stand-in for the platform: consumer of a queue; the class bound to the queue gets each message body.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
