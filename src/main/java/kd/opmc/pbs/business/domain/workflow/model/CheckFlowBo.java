/*
 * One finding of the flow definition check: check type (flow or node), classification, the
 * message, and the flow and node it concerns. The caller hands in the list and the check fills it.
 */
package kd.opmc.pbs.business.domain.workflow.model;

public class CheckFlowBo {

    private String checkType;

    private String checkClassify;

    private String checkInfo;

    private String flowName;

    private String nodeName;

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public String getCheckClassify() {
        return checkClassify;
    }

    public void setCheckClassify(String checkClassify) {
        this.checkClassify = checkClassify;
    }

    public String getCheckInfo() {
        return checkInfo;
    }

    public void setCheckInfo(String checkInfo) {
        this.checkInfo = checkInfo;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }
}
