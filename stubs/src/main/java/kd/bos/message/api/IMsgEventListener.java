// Stand-in for the platform: listener the message center calls back with the result of each sent message.
package kd.bos.message.api;

import java.util.Map;

public interface IMsgEventListener {
    void subSuccessMsgInfo(Long msgId, Map<String, Object> data);

    void subFailMsgInfo(Long msgId, Map<String, Object> data);
}
