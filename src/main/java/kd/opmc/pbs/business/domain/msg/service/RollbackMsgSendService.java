/*
 * Sends rollback notices built from a message template, filling placeholders with values read from
 * the URL parameters. sendMessageWithUrl loads the template, reads the filler values, builds the
 * title and content pair, and passes it to the inherited batchSendMessages.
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

public class RollbackMsgSendService extends MsgSendDomainService{
    @Deprecated
    public static RollbackMsgSendService getInstance() {
        return (RollbackMsgSendService)ServiceFactory.getService(RollbackMsgSendService.class);
    }

    public RollbackMsgSendService() {
    }

    /**
     * urlParams must be non-null and writable. "actevalobj", "billno" and "modifyer" are removed
     * so they are not forwarded, while "reason" is only read and stays in urlParams for the send.
     */
    @Override
	public void sendMessageWithUrl(Long templateId, List<Long> userIds, DynamicObject businessObject, Map<String, String> urlParams, String tag) {
    	MsgTemplateEntity msgTemplateEntity = new MsgTemplateEntity();
    	DynamicObject msgTemplate = msgTemplateEntity.queryMsgTemplateById(templateId);
        String actevalobj = (String)urlParams.remove("actevalobj");
        String billno = (String)urlParams.remove("billno");
        String reason = (String)urlParams.get("reason");
        String modifyer = (String)urlParams.remove("modifyer");
        Tuple<String, String> messageContextTuple = this.getMessageContextTuple(businessObject, msgTemplate, actevalobj, billno, reason, modifyer);
       
        this.batchSendMessages(userIds, businessObject, urlParams, tag, msgTemplate, messageContextTuple);
    }
    
    
    private Tuple<String, String> getMessageContextTuple(DynamicObject businessDynamicObject, DynamicObject msgTemplateDyc, String actevalobj,String billno,String reason,String modifyer) {
        // A missing template yields an empty title and empty content.
        if (Objects.isNull(msgTemplateDyc)) {
            return Tuple.create("", "");
        } else {
            String msgTemplate = msgTemplateDyc.getLocaleString("msgtemplate").getLocaleValue();
            if (HRStringUtils.isEmpty(msgTemplate)) {
                msgTemplate = msgTemplateDyc.getLocaleString("msgtemplate").getLocaleValue_zh_CN();
            }

            String titleTuple = this.setParams(msgTemplate, businessDynamicObject, "title");
            String title = titleTuple.replace("%%%", HRStringUtils.isEmpty(actevalobj) ? "" : actevalobj);
            // The title fills only "%%%" and "###"; any "&&&" or "@@@" in a title is left
            // unchanged.
            title = title.replace("###", HRStringUtils.isEmpty(billno) ? "" : billno);
            String item = this.setParams(msgTemplate, businessDynamicObject, "content");
            String content = item.replace("%%%", HRStringUtils.isEmpty(actevalobj) ? "" : actevalobj);
            content = content.replace("###", HRStringUtils.isEmpty(billno) ? "" : billno);
            // Content also takes reason for "&&&" and modifyer for "@@@", each blanked when empty.
            // For example, "### undone by @@@: &&&" with "B01", "admin" and "typo" gives "B01
            // undone by admin: typo".
            content = content.replace("&&&", HRStringUtils.isEmpty(reason) ? "" : reason);
            content = content.replace("@@@", HRStringUtils.isEmpty(modifyer) ? "" : modifyer);
            
            return Tuple.create(title, content);
        }
    }
}
