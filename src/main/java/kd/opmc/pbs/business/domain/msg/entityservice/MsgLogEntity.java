/*
 * Turns one sent workflow message into one pbs_msglog record per recipient. It copies channel,
 * type, template and scene data from the template and takes a task id from the URL parameters. The
 * records are only built and returned; nothing here saves them.
 */
package kd.opmc.pbs.business.domain.msg.entityservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.common.enums.MsgLogStatusEnum;

public class MsgLogEntity extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_msglog");

    @Deprecated
    public static MsgLogEntity getInstance() {
        return ServiceFactory.getService(MsgLogEntity.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Yields one log per entry of messageInfo.getUserIds(), in that order; an empty user list
     * gives an empty result.
     */
    public List<DynamicObject> generateDynamicObjectByMsg(Long msgId, DynamicObject msgTemplate,
            MessageInfo messageInfo, MsgLogStatusEnum msgLogStatusEnum, Map<String, String> urlParams) {
        List<DynamicObject> msgLogs = new ArrayList<>(10);
        List<Long> userIds = messageInfo.getUserIds();
        MsgLogEntity msgLogEntity = new MsgLogEntity();
        for (Long userId : userIds) {
            DynamicObject msgLogObj = msgLogEntity.generateEmptyDynamicObject();
            // Each log gets its own number from the pbs_msglog code rule, computed from the new
            // object.
            String number = CodeRuleServiceHelper.getNumber("pbs_msglog", msgLogObj, null);
            msgLogObj.set("number", number);
            msgLogObj.set("user", userId);
            msgLogObj.set("msgchannels", msgTemplate.getString("msgchannel"));
            msgLogObj.set("status", msgLogStatusEnum.getValue());
            msgLogObj.set("pushtime", null);
            msgLogObj.set("msgtemplatenumber", msgTemplate.get("number"));
            msgLogObj.set("msgtemplatename", msgTemplate.get("name"));
            msgLogObj.set("fmsgtype", msgTemplate.getString("msgtype"));
            DynamicObjectCollection msgSceneValues = msgTemplate.getDynamicObjectCollection("msgscenevalue");
            // Joins the non-zero scene ids with commas. For example, scenes 11, 0 and 12 build
            // "11,12,", and the trailing comma is then cut to give "11,12".
            StringBuilder msgSceneIdsSb = new StringBuilder();
            for (DynamicObject msgSceneValue : msgSceneValues) {
                long msgSceneId = msgSceneValue.getLong("fbasedataid_id");
                if (msgSceneId != 0L) {
                    msgSceneIdsSb.append(msgSceneId);
                    msgSceneIdsSb.append(",");
                }
            }
            // With no non-zero scene ids, msgtemplatesc is left unset rather than set to an empty
            // string.
            if (msgSceneIdsSb.length() > 0) {
                msgLogObj.set("msgtemplatesc", msgSceneIdsSb.substring(0, msgSceneIdsSb.length() - 1));
            }
            msgLogObj.set("msgentity", msgTemplate.getDynamicObject("msgentity"));
            msgLogObj.set("msgtemplate", msgTemplate);
            msgLogObj.set("msg", msgId);
            // The task id comes from the first non-blank of batchTaskId, taskId and pkId, checked
            // in that order. A non-numeric value makes Long.valueOf throw NumberFormatException,
            // and if none is present taskid stays unset.
            if (urlParams != null && !HRStringUtils.isBlank(urlParams.get("batchTaskId"))) {
                msgLogObj.set("taskid", Long.valueOf(urlParams.get("batchTaskId")));
            }
            else if (urlParams != null && !HRStringUtils.isBlank(urlParams.get("taskId"))) {
                msgLogObj.set("taskid", Long.valueOf(urlParams.get("taskId")));
            }
            else if (urlParams != null && !HRStringUtils.isBlank(urlParams.get("pkId"))) {
                msgLogObj.set("taskid", Long.valueOf(urlParams.get("pkId")));
            }
            // Creation and modification times both take the message's send time, and both user
            // fields take the current user.
            msgLogObj.set("createtime", messageInfo.getSendTime());
            msgLogObj.set("creator", UserServiceHelper.getCurrentUserId());
            msgLogObj.set("modifytime", messageInfo.getSendTime());
            msgLogObj.set("modifier", UserServiceHelper.getCurrentUserId());
            msgLogs.add(msgLogObj);
        }
        return msgLogs;
    }
}
