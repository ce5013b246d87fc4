/*
 * Declares the contract for sending one message to a batch of users from a business record, URL
 * parameters, a tag, a template and a prepared title and content pair.
 */
package kd.opmc.pbs.business.domain.msg.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;

public interface IMsgSendService {
    @Deprecated
    static IMsgSendService getInstance() {
        return (IMsgSendService)ServiceFactory.getService(IMsgSendService.class);
    }

    boolean batchSendMessages(List<Long> userIds, DynamicObject businessDynamicObject, Map<String, String> urlParams, String tag, DynamicObject msgTemplateDyc, Tuple<String, String> titleContentTuple);
}
