/*
 * Result of a rollback, restore or restart: code "1" for success and "-1" for failure, a message,
 * evaluation object id to failure message, and evaluation object id to new process id.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.Map;

public class FlowValidateResultBo {

    private String code;

    private String message;

    private Map<Long, String> validateMap;

    private Map<Long, Long> ruProcIdMap;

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

    public Map<Long, String> getValidateMap() {
        return validateMap;
    }

    public void setValidateMap(Map<Long, String> validateMap) {
        this.validateMap = validateMap;
    }

    public Map<Long, Long> getRuProcIdMap() {
        return ruProcIdMap;
    }

    public void setRuProcIdMap(Map<Long, Long> ruProcIdMap) {
        this.ruProcIdMap = ruProcIdMap;
    }
}
