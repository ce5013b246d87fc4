/*
 * Sends template-based messages whose title and content carry extra values taken out of the URL
 * parameters. sendMessageWithUrl loads the template by id, removes "actevalobj" and the optional
 * "procname" from urlParams, builds the title and content pair, then hands everything to the
 * inherited batchSendMessages. The two private builders differ only in whether "###" is filled as
 * well.
 */
package kd.opmc.pbs.business.domain.msg.service;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.msg.entityservice.MsgTemplateEntity;

public class MergeMsgSendService extends MsgSendDomainService {
    @Deprecated
    public static MergeMsgSendService getInstance() {
        return (MergeMsgSendService)ServiceFactory.getService(MergeMsgSendService.class);
    }

    public MergeMsgSendService() {
    }

    /**
     * urlParams must be non-null and writable, since two keys are removed from it. Because they
     * are removed before the send, those values reach batchSendMessages only inside the text, not
     * as URL parameters.
     */
    @Override
    public void sendMessageWithUrl(Long templateId, List<Long> userIds, DynamicObject businessObject, Map<String, String> urlParams, String tag) {
        MsgTemplateEntity msgTemplateEntity = new MsgTemplateEntity();
        DynamicObject msgTemplate = msgTemplateEntity.queryMsgTemplateById(templateId);
        String actevalobj = (String)urlParams.remove("actevalobj");
        String procname = (String)urlParams.remove("procname");
        Tuple<String, String> messageContextTuple;
        // A missing "procname" key picks the builder that leaves any "###" in the text as it is,
        // rather than blanking it.
        if (null == procname) {
            messageContextTuple = this.getMessageContextTuple(businessObject, msgTemplate, actevalobj);
        } else {
            messageContextTuple = this.getMessageContextTuple(businessObject, msgTemplate, actevalobj, procname);
        }

        this.batchSendMessages(userIds, businessObject, urlParams, tag, msgTemplate, messageContextTuple);
    }

    private Tuple<String, String> getMessageContextTuple(DynamicObject businessDynamicObject, DynamicObject msgTemplateDyc, String actevalobj) {
        // With no template, the message goes out with an empty title and empty content.
        if (Objects.isNull(msgTemplateDyc)) {
            return Tuple.create("", "");
        } else {
            String msgTemplate = msgTemplateDyc.getLocaleString("msgtemplate").getLocaleValue();
            // Falls back to the zh_CN value when the current locale has no template text.
            if (HRStringUtils.isEmpty(msgTemplate)) {
                msgTemplate = msgTemplateDyc.getLocaleString("msgtemplate").getLocaleValue_zh_CN();
            }

            String titleTuple = this.setParams(msgTemplate, businessDynamicObject, "title");
            // Each "%%%" becomes actevalobj, or is deleted when actevalobj is null or empty; for
            // example, "Review %%%" with "Q3" gives "Review Q3".
            String title = titleTuple.replace("%%%", HRStringUtils.isEmpty(actevalobj) ? "" : actevalobj);
            String contentTuple = this.setParams(msgTemplate, businessDynamicObject, "content");
            String content = contentTuple.replace("%%%", HRStringUtils.isEmpty(actevalobj) ? "" : actevalobj);
            return Tuple.create(title, content);
        }
    }


    private Tuple<String, String> getMessageContextTuple(DynamicObject businessDynamicObject, DynamicObject msgTemplateDyc, String actevalobj,String procname) {
        if (Objects.isNull(msgTemplateDyc)) {
            return Tuple.create("", "");
        } else {
            String msgTemplate = msgTemplateDyc.getLocaleString("msgtemplate").getLocaleValue();
            if (HRStringUtils.isEmpty(msgTemplate)) {
                msgTemplate = msgTemplateDyc.getLocaleString("msgtemplate").getLocaleValue_zh_CN();
            }

            String titleTuple = this.setParams(msgTemplate, businessDynamicObject, "title");
            String title = titleTuple.replace("%%%", HRStringUtils.isEmpty(actevalobj) ? "" : actevalobj);
            // After the "%%%" pass, each "###" takes procname, or is dropped when it is empty; for
            // example, "%%% for ###" with "Q3" and "Audit" yields "Q3 for Audit".
            title = title.replace("###",HRStringUtils.isEmpty(procname) ? "" : procname);
            String contentTuple = this.setParams(msgTemplate, businessDynamicObject, "content");
            String content = contentTuple.replace("%%%", HRStringUtils.isEmpty(actevalobj) ? "" : actevalobj);
            content= content.replace("###",HRStringUtils.isEmpty(procname) ? "" : procname);

            return Tuple.create(title, content);
        }
    }
}
