// Stand-in for the platform: publisher of one queue.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void close();
}
