/*
 * A message center callback about one sent message: the message id, the push time as text
 * (DatePattern.YYYY_MM_DD_HH_MM_MS) and the MsgLogStatusEnum value. It is cached as JSON, so it
 * keeps a no-arg constructor and setters.
 */
package kd.opmc.pbs.business.domain.msg.service.dto;

public class MessageCenterCallBackDto {

    private Long msgId;

    private String pushTimeStr;

    private String msgLogStatusEnumValue;

    public MessageCenterCallBackDto() {
    }

    public MessageCenterCallBackDto(Long msgId, String pushTimeStr, String msgLogStatusEnumValue) {
        this.msgId = msgId;
        this.pushTimeStr = pushTimeStr;
        this.msgLogStatusEnumValue = msgLogStatusEnumValue;
    }

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public String getPushTimeStr() {
        return pushTimeStr;
    }

    public void setPushTimeStr(String pushTimeStr) {
        this.pushTimeStr = pushTimeStr;
    }

    public String getMsgLogStatusEnumValue() {
        return msgLogStatusEnumValue;
    }

    public void setMsgLogStatusEnumValue(String msgLogStatusEnumValue) {
        this.msgLogStatusEnumValue = msgLogStatusEnumValue;
    }

    @Override
    public String toString() {
        return "MessageCenterCallBackDto{msgId=" + msgId + ", pushTimeStr=" + pushTimeStr
                + ", msgLogStatusEnumValue=" + msgLogStatusEnumValue + "}";
    }
}
