// Stand-in for the platform: the in-process message queue behind kd.bos.mq. A message published to
// (region, queue) goes to the consumer class the module binds to it in opmc-pbs-bindings.properties
// ("mq.<region>.<queue>=<class>"). Messages are delivered one at a time in publish order: a publish
// made while a message is being consumed (on any thread) is queued behind it; otherwise the
// publishing thread delivers at once and returns after the queue has run empty. Every message is
// recorded with the last ack/deny its consumer gave, for the host and tests to read.
package kd.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public final class MessageQueue {
    private static final Log LOG = LogFactory.getLog(MessageQueue.class);
    private static final Properties BINDINGS = readBindings("opmc-pbs-bindings.properties");
    private static final AtomicLong SEQ = new AtomicLong();
    private static final List<Message> ALL = new ArrayList<>();
    private static final Deque<Message> PENDING = new ArrayDeque<>();
    private static final Map<String, MessageConsumer> CONSUMERS = new ConcurrentHashMap<>();
    private static boolean delivering;

    /** A published message and what its consumer answered: "ack", "deny" or null (no answer yet). */
    public static final class Message {
        private final String id;
        private final String region;
        private final String queue;
        private final Object body;
        private volatile String outcome;

        Message(String id, String region, String queue, Object body) {
            this.id = id;
            this.region = region;
            this.queue = queue;
            this.body = body;
        }

        public String getOutcome() {
            return outcome;
        }
    }

    private MessageQueue() {
    }

    /** Queues the body for the consumer bound to (region, queue); returns the new message id. */
    public static String publish(String region, String queue, Object body) {
        Message msg = new Message(String.valueOf(SEQ.incrementAndGet()), region, queue, body);
        synchronized (PENDING) {
            ALL.add(msg);
            PENDING.add(msg);
            if (delivering) {
                return msg.id;
            }
            delivering = true;
        }
        while (true) {
            Message next;
            synchronized (PENDING) {
                next = PENDING.poll();
                if (next == null) {
                    delivering = false;
                    return msg.id;
                }
            }
            deliver(next);
        }
    }

    /** Every message published since the last clear, in publish order. */
    public static List<Message> messages() {
        synchronized (PENDING) {
            return new ArrayList<>(ALL);
        }
    }

    public static List<Message> messages(String queue) {
        return messages().stream().filter(m -> m.queue.equals(queue)).collect(Collectors.toList());
    }

    public static void clear() {
        synchronized (PENDING) {
            ALL.clear();
        }
    }

    /** A new instance of the class the module's binding file names under the key. */
    static Object newBound(String key) {
        String cls = BINDINGS.getProperty(key);
        if (cls == null) {
            throw new IllegalStateException("nothing bound to " + key);
        }
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls, e);
        }
    }

    private static Properties readBindings(String file) {
        Properties props = new Properties();
        try (InputStream in = MessageQueue.class.getClassLoader().getResourceAsStream(file)) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            LOG.error("cannot read " + file, e);
        }
        return props;
    }

    private static void deliver(Message msg) {
        try {
            MessageConsumer consumer = CONSUMERS.computeIfAbsent(msg.region + "." + msg.queue,
                    q -> (MessageConsumer) newBound("mq." + q));
            MessageAcker acker = new MessageAcker() {
                @Override
                public void ack(String messageId) {
                    msg.outcome = "ack";
                }

                @Override
                public void deny(String messageId) {
                    msg.outcome = "deny";
                }
            };
            consumer.onMessage(msg.body, msg.id, false, acker);
        } catch (Throwable e) {
            LOG.error("message " + msg.id + " on " + msg.queue + " failed", e);
        }
    }
}
