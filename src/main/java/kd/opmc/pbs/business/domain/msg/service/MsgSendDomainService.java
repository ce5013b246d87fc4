/*
 * Sends template messages through the platform message center. The template text
 * (msg_template.msgtemplate) is JSON {"title": ..., "content": ...} whose ${field} placeholders are
 * filled from the business object; subclasses then replace their own markers. Each send is
 * recorded in pbs_msglog and, unless it is a single notice (FlowRuMsgEnum), handed on as a to-do.
 * Nothing is sent while the custom service switches message sending off.
 */
package kd.opmc.pbs.business.domain.msg.service;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.customservice.service.CustomSerService;
import kd.opmc.pbs.business.domain.msg.entityservice.MsgTemplateEntity;
import kd.opmc.pbs.business.domain.msg.extpoint.IMsgSendService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgEnum;
import kd.opmc.pbs.business.domain.workflow.utils.TodoMsgUtils;

/**
 * Works in two stages: sendMessageWithUrl loads the template and fills its title and content, then
 * batchSendMessages sends, logs and creates to-dos, so a caller that already holds a template and
 * filled texts can call batchSendMessages directly.
 */
public class MsgSendDomainService implements IMsgSendService {

    /**
     * Used only to record to-do failures, which are logged and not rethrown.
     */
    private static final Log LOG = LogFactory.getLog(MsgSendDomainService.class);

    /**
     * ${path}: a property path of the business object, e.g. ${person.name}.
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile("\\$\\{([\\w.]+)}");

    /**
     * Sends with no message tag.
     */
    public void sendMessageWithUrl(Long templateId, List<Long> userIds, DynamicObject bus, Map<String, String> urlParam) {
        this.sendMessageWithUrl(templateId, userIds, bus, urlParam, null);
    }

    public void sendMessageWithUrl(Long templateId, List<Long> userIds, DynamicObject businessObject, Map<String, String> urlParams, String tag) {
        DynamicObject msgTemplate = new MsgTemplateEntity().queryMsgTemplateById(templateId);
        // Stays empty when no template is found, so the tuple passed on is never null;
        // batchSendMessages then returns false for the null template.
        Tuple<String, String> titleContentTuple = Tuple.create("", "");
        if (msgTemplate != null) {
            // Takes the text for the current locale and falls back to the Simplified Chinese text
            // when that is empty.
            String templateText = msgTemplate.getLocaleString("msgtemplate").getLocaleValue();
            if (HRStringUtils.isEmpty(templateText)) {
                templateText = msgTemplate.getLocaleString("msgtemplate").getLocaleValue_zh_CN();
            }
            // The template JSON is parsed twice, once for the title and once for the content.
            titleContentTuple = Tuple.create(this.setParams(templateText, businessObject, "title"), this.setParams(templateText, businessObject, "content"));
        }
        this.batchSendMessages(userIds, businessObject, urlParams, tag, msgTemplate, titleContentTuple);
    }

    /**
     * Sends one message to all users, logs it and creates the to-dos. Without a template the
     * message cannot be logged, so nothing is sent.
     *
     * @return whether the message center accepted the message
     */
    @Override
    public boolean batchSendMessages(List<Long> userIds, DynamicObject businessDynamicObject, Map<String, String> urlParams, String tag, DynamicObject msgTemplateDyc, Tuple<String, String> titleContentTuple) {
        // The template check comes first, so with a null template the switch is not read; in
        // either case nothing is sent, logged or turned into a to-do.
        if (msgTemplateDyc == null || new CustomSerService().whetherDisableMessageSend()) {
            return false;
        }
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setUserIds(userIds);
        messageInfo.setTitle(titleContentTuple.item1);
        messageInfo.setContent(titleContentTuple.item2);
        // 链接不带仅用于文本的参数（如退回原因）
        messageInfo.setUrl(TodoMsgUtils.buildURL(new HashMap<>(urlParams)));
        messageInfo.setType(msgTemplateDyc.getString("msgtype"));
        messageInfo.setTag(tag);
        messageInfo.setSenderId(UserServiceHelper.getCurrentUserId());
        messageInfo.setSendTime(new Date());
        Map<String, Object> result = MessageServiceHelper.sendMessage(messageInfo);
        // The log is written whatever the message center answered, with the caller's urlParams and
        // the raw result map.
        new MsgLogDomainService().recordLogs(msgTemplateDyc, messageInfo, result, urlParams);
        // 待办消息：按合并消息的批量任务或面谈、校准任务生成；单条通知（FlowRuMsgEnum）不生成待办
        long templateId = msgTemplateDyc.getLong("id");
        // The match is by template id, so a single-notice template needs its id in FlowRuMsgEnum
        // or it will also create to-dos.
        if (Arrays.stream(FlowRuMsgEnum.values()).noneMatch(msgEnum -> msgEnum.getTemplateId() == templateId)) {
            try {
                // A to-do failure is only logged, so the message already sent and logged stands,
                // and the return value still reflects the message center alone.
                TodoMsgUtils.sendTodoMsg(userIds, businessDynamicObject, urlParams, msgTemplateDyc);
            } catch (Exception e) {
                LOG.error("sendTodoMsg error, templateId:" + templateId, e);
            }
        }
        // A missing or non-Boolean success entry counts as false.
        return Boolean.TRUE.equals(result.get("success"));
    }

    /**
     * 取模板的标题或内容（part为"title"或"content"），并以业务对象的值替换其中的${path}
     */
    public String setParams(String msgTemplate, DynamicObject businessObject, String part) {
        // A template that parses to null, or lacks the part, gives empty text.
        JSONObject template = JSON.parseObject(msgTemplate);
        String text = template == null || template.getString(part) == null ? "" : template.getString(part);
        Matcher matcher = PARAM_PATTERN.matcher(text);
        StringBuffer result = new StringBuffer();
        // Example: title "Score for ${person.name}" with person.name "Ann" gives "Score for Ann";
        // a null value becomes empty text.
        while (matcher.find()) {
            String value = businessObject.getString(matcher.group(1));
            // quoteReplacement keeps a $ or backslash in the value literal, so it is not read as a
            // group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        // Copies the text after the last placeholder, or the whole text when nothing matched.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * 构建消息链接：打开formId表单的相对地址，参数按名称排序
     */
    public String buildURL(Map<String, String> urlParams) {
        // Drops entries with null values and UTF-8 encodes values but not keys; for example {b="x
        // y", a="1", c=null} gives "index.html?a=1&b=x+y", and an empty map gives "index.html?".
        return urlParams.entrySet().stream().filter(param -> param.getValue() != null).sorted(Map.Entry.comparingByKey())
                .map(param -> param.getKey() + "=" + URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&", "index.html?", ""));
    }
}
