/*
 * A calibration flow as the calibration application sees it: the workflow id and number (the key
 * it is looked up by), its name, node count and nodes.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.util.List;

public class CalibrationFlowBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private String number;

    private String flowName;

    private int nodeNum;

    private List<CalibrationFlowNodeBo> nodeList;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public int getNodeNum() {
        return nodeNum;
    }

    public void setNodeNum(int nodeNum) {
        this.nodeNum = nodeNum;
    }

    public List<CalibrationFlowNodeBo> getNodeList() {
        return nodeList;
    }

    public void setNodeList(List<CalibrationFlowNodeBo> nodeList) {
        this.nodeList = nodeList;
    }
}
