// Stand-in for the platform: message-queue factory. Publishers hand their messages to the in-process
// queue kd.host.MessageQueue, which delivers them to the consumer bound to the queue.
package kd.bos.mq;

import kd.host.MessageQueue;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                MessageQueue.publish(region, queue, message);
            }

            @Override
            public void close() {
            }
        };
    }
}
