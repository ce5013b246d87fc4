// Stand-in for the platform: sends a message through the message center (kd.host.MessageCenter), which
// stores it under a new id. The result has the platform's shape: {"success": true, "data":
// {"successMsgIds": [id]}}; a message without receivers is refused with success false.
package kd.bos.servicehelper.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.host.MessageCenter;

public class MessageServiceHelper {

    public static Map<String, Object> sendMessage(MessageInfo info) {
        Map<String, Object> result = new HashMap<>(4);
        if (info.getUserIds() == null || info.getUserIds().isEmpty()) {
            result.put("success", Boolean.FALSE);
            return result;
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("successMsgIds", new ArrayList<>(Collections.singletonList(MessageCenter.store(info))));
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
