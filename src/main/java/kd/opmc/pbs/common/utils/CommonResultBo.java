/*
 * Result of a batch workflow operation: code 1 for success and 0 for failure, a summary, per-object
 * error messages, the ids handled and, for process creation and start, evaluation object id to
 * process id. idList and resultMap start empty so that results can be merged without checks.
 */
package kd.opmc.pbs.common.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonResultBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;

    private String sumResult;

    private Map<Long, String> detailMap;

    /** Main task id to cooperator user id and message. */
    private Map<Long, Map<Long, String>> erroMsgMap;

    private List<Long> idList = new ArrayList<>(10);

    private Map<Long, Long> resultMap = new HashMap<>(16);

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getSumResult() {
        return sumResult;
    }

    public void setSumResult(String sumResult) {
        this.sumResult = sumResult;
    }

    public Map<Long, String> getDetailMap() {
        return detailMap;
    }

    public void setDetailMap(Map<Long, String> detailMap) {
        this.detailMap = detailMap;
    }

    public Map<Long, Map<Long, String>> getErroMsgMap() {
        return erroMsgMap;
    }

    public void setErroMsgMap(Map<Long, Map<Long, String>> erroMsgMap) {
        this.erroMsgMap = erroMsgMap;
    }

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }

    public Map<Long, Long> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<Long, Long> resultMap) {
        this.resultMap = resultMap;
    }

}
