/*
 * One node of a running calibration process: position, name, status code, node type, and the
 * node's first task with its handler's user id, name and number.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

/**
 * A plain holder without logic: until set, index reads 0 and every other field null, including the
 * three user lists.
 */
public class CalibrationRuNodeBo {

    /**
     * Position of the node in the process, the order CalibrationWFRunBo keeps its node list in.
     */
    private int index;

    private String nodeName;

    /**
     * Kept as a raw code string, not an enum, so nothing here checks that it is a known status.
     */
    private String nodeStatus;

    private String nodeTypeId;

    private String nodeTypeName;

    /**
     * The three user lists below are separate fields; nothing here keeps their lengths or order in
     * step, so whoever fills them must.
     */
    private Long taskId;

    /**
     * The setter stores the given list itself, so later changes the caller makes to it show
     * through the getter.
     */
    private List<Long> userIdList;

    private List<String> userNameList;

    private List<String> userNumberList;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeStatus() {
        return nodeStatus;
    }

    public void setNodeStatus(String nodeStatus) {
        this.nodeStatus = nodeStatus;
    }

    public String getNodeTypeId() {
        return nodeTypeId;
    }

    public void setNodeTypeId(String nodeTypeId) {
        this.nodeTypeId = nodeTypeId;
    }

    public String getNodeTypeName() {
        return nodeTypeName;
    }

    public void setNodeTypeName(String nodeTypeName) {
        this.nodeTypeName = nodeTypeName;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<Long> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(List<Long> userIdList) {
        this.userIdList = userIdList;
    }

    public List<String> getUserNameList() {
        return userNameList;
    }

    public void setUserNameList(List<String> userNameList) {
        this.userNameList = userNameList;
    }

    public List<String> getUserNumberList() {
        return userNumberList;
    }

    public void setUserNumberList(List<String> userNumberList) {
        this.userNumberList = userNumberList;
    }
}
