/*
 * Result of storing process starts as a batch task: operationType "1" when the data was stored and
 * "0" when the request was empty, a readable detail, and the ids of the batch tasks created.
 */
package kd.opmc.pbs.business.domain.flowscan.entity;

import java.util.List;

public class BatchFlowTaskResultBo {

    private String operationType;

    private String resultDetial;

    private List<Long> batchTaskIdList;

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getResultDetial() {
        return resultDetial;
    }

    public void setResultDetial(String resultDetial) {
        this.resultDetial = resultDetial;
    }

    public List<Long> getBatchTaskIdList() {
        return batchTaskIdList;
    }

    public void setBatchTaskIdList(List<Long> batchTaskIdList) {
        this.batchTaskIdList = batchTaskIdList;
    }
}
