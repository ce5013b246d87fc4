// Stand-in for the platform: the message center. MessageServiceHelper.sendMessage stores each message
// here under a new id. The center reports the result to the listener the module binds in
// opmc-pbs-bindings.properties ("msg.listener") when the host calls deliverCallbacks(): once per
// stored message, with success, after the send has returned (as the platform does asynchronously).
package kd.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.message.api.IMsgEventListener;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenter {
    private static final Map<Long, MessageInfo> SENT = new LinkedHashMap<>();
    private static final List<Long> UNREPORTED = new ArrayList<>();
    private static long seq;

    private MessageCenter() {
    }

    /** Stores a sent message and returns its new id. */
    public static synchronized Long store(MessageInfo info) {
        Long id = ++seq;
        SENT.put(id, info);
        UNREPORTED.add(id);
        return id;
    }

    /** Every stored message by id, in send order. */
    public static synchronized Map<Long, MessageInfo> sentById() {
        return new LinkedHashMap<>(SENT);
    }

    public static List<MessageInfo> sent() {
        return new ArrayList<>(sentById().values());
    }

    /** Messages whose receivers include the user. */
    public static List<MessageInfo> sentTo(long userId) {
        return sent().stream().filter(m -> m.getUserIds().contains(userId))
                .collect(Collectors.toList());
    }

    /** Calls the bound listener back with success for every message not reported yet. */
    public static void deliverCallbacks() {
        Map<Long, MessageInfo> due = new LinkedHashMap<>();
        synchronized (MessageCenter.class) {
            UNREPORTED.forEach(id -> due.put(id, SENT.get(id)));
            UNREPORTED.clear();
        }
        if (due.isEmpty()) {
            return;
        }
        IMsgEventListener listener = (IMsgEventListener) MessageQueue.newBound("msg.listener");
        due.forEach((id, info) -> {
            Map<String, Object> data = new HashMap<>(4);
            data.put("msgId", id);
            data.put("userIds", info.getUserIds());
            data.put("title", info.getTitle());
            listener.subSuccessMsgInfo(id, data);
        });
    }

    public static synchronized void clear() {
        SENT.clear();
        UNREPORTED.clear();
    }
}
