// Stand-in for the platform: listener the message center calls back for each sent message (sends here always
// succeed).
package kd.bos.message.api;

import java.util.Map;

public interface IMsgEventListener {
    void subSuccessMsgInfo(Long msgId, Map<String, Object> data);
}
