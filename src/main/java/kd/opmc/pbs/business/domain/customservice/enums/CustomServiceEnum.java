/*
 * Preset custom-service rows (pbs_customservice) by primary key.
 */
package kd.opmc.pbs.business.domain.customservice.enums;

/**
 * 自定义服务
 */
public enum CustomServiceEnum {
    /**
     * 消息发送（是否禁用消息推送）
     */
    MESSEAGE_SEND(900301L);


    private final Long value;

    CustomServiceEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return this.value;
    }

}
