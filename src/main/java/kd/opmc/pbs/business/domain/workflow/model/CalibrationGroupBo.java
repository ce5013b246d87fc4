/*
 * One calibration group as the calibration application sees it: its runtime process id (1 or more
 * once started), flow version id and workflow number go in; the current node, its first handler
 * and the node chain text ("node（handler）->…") come back.
 */
package kd.opmc.pbs.business.domain.workflow.model;

public class CalibrationGroupBo {

    private Long ruprocId;

    private Long flowVid;

    private String number;

    private String currentNodeName;

    private String currentHandlerName;

    private String currentHandlerNumber;

    private String processInfo;

    public Long getRuprocId() {
        return ruprocId;
    }

    public void setRuprocId(Long ruprocId) {
        this.ruprocId = ruprocId;
    }

    public Long getFlowVid() {
        return flowVid;
    }

    public void setFlowVid(Long flowVid) {
        this.flowVid = flowVid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public void setCurrentNodeName(String currentNodeName) {
        this.currentNodeName = currentNodeName;
    }

    public String getCurrentHandlerName() {
        return currentHandlerName;
    }

    public void setCurrentHandlerName(String currentHandlerName) {
        this.currentHandlerName = currentHandlerName;
    }

    public String getCurrentHandlerNumber() {
        return currentHandlerNumber;
    }

    public void setCurrentHandlerNumber(String currentHandlerNumber) {
        this.currentHandlerNumber = currentHandlerNumber;
    }

    public String getProcessInfo() {
        return processInfo;
    }

    public void setProcessInfo(String processInfo) {
        this.processInfo = processInfo;
    }
}
