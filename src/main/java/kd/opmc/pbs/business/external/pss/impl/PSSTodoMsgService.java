/*
 * Hands the to-do messages built by TodoMsgUtils to the to-do service of the pss application by
 * forwarding the list, unchanged, through LocalServiceInvokeHelper (cloud "opmc", app "pss",
 * service IPSSTodoMsgService, method saveOrUpdateTodoMsg).
 */
package kd.opmc.pbs.business.external.pss.impl;

import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.localinvoke.LocalServiceInvokeHelper;

public class PSSTodoMsgService {

    public void saveOrUpdateTodoMsg(List<Map<String, Object>> todoMsgList) {
        LocalServiceInvokeHelper.getServiceInstanceMethod("opmc",
                "pss",
                "IPSSTodoMsgService",
                "saveOrUpdateTodoMsg",
                todoMsgList);
    }
}
