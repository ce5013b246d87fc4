/*
 * Result of one workflow check or status change: code "1" for success and "-1" for failure, a
 * message, the id it concerns, and for the start check the per-object role and cross-node messages.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.List;
import java.util.Map;

public class FlowCommonResultBo {

    private String code;

    private String message;

    private Long dataId;

    /** Evaluation object id to one-entry maps of runtime role id and message. */
    private Map<Long, List<Map<Long, String>>> msgMap;

    /** Evaluation object id to one-entry maps of runtime node id and cross-node message. */
    private Map<Long, List<Map<Long, String>>> corssNodemsgMap;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public Map<Long, List<Map<Long, String>>> getMsgMap() {
        return msgMap;
    }

    public void setMsgMap(Map<Long, List<Map<Long, String>>> msgMap) {
        this.msgMap = msgMap;
    }

    public Map<Long, List<Map<Long, String>>> getCorssNodemsgMap() {
        return corssNodemsgMap;
    }

    public void setCorssNodemsgMap(Map<Long, List<Map<Long, String>>> corssNodemsgMap) {
        this.corssNodemsgMap = corssNodemsgMap;
    }
}
