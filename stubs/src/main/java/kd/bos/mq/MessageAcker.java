// Stand-in for the platform: handle a consumer uses to acknowledge (ack) or refuse (deny) a message.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void deny(String messageId);
}
