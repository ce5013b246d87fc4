/*
 * The status change of one runtime process: the target statuses of process, node, role and task,
 * the operation type and remark, the node and role in question, and the collections of changed
 * nodes, roles and tasks to save. currentNode and rollbackNode start false.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A mutable holder with no logic: the status fields, op type, remark and task ids stay null until
 * set, while the three collections always exist.
 */
public class FlowParamBo {

    private Long ruProcId;

    /**
     * A primitive long, so an unset role id reads as 0 rather than null, unlike ruProcId, which is
     * a boxed Long.
     */
    private long ruRoleId;

    /**
     * Likewise reads 0 when no current node has been set.
     */
    private long currentNodeId;

    /**
     * Not created by default, so a caller that iterates it must set it first or check for null.
     */
    private List<Long> taskIds;

    /**
     * The four status fields hold raw codes rather than enum values; the getCode of the matching
     * status enum gives a valid one, for example "25" for RUNNING.
     */
    private String procStatus;

    private String nodeStatus;

    private String roleStatus;

    private String taskStatus;

    private String opType;

    private String remark;

    /**
     * Both flags start as Boolean.FALSE, so unboxing them cannot throw unless a caller explicitly
     * sets null.
     */
    private Boolean currentNode = Boolean.FALSE;

    private Boolean rollbackNode = Boolean.FALSE;

    /**
     * Final and created with the object, with no setters: callers add changed rows through the
     * getters and the same collections stay in place for the whole change.
     */
    private final DynamicObjectCollection ruNodeColl = new DynamicObjectCollection();

    private final DynamicObjectCollection ruRoleColl = new DynamicObjectCollection();

    private final DynamicObjectCollection ruTaskColl = new DynamicObjectCollection();

    public Long getRuProcId() {
        return ruProcId;
    }

    public void setRuProcId(Long ruProcId) {
        this.ruProcId = ruProcId;
    }

    public long getRuRoleId() {
        return ruRoleId;
    }

    public void setRuRoleId(long ruRoleId) {
        this.ruRoleId = ruRoleId;
    }

    public long getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(long currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public String getProcStatus() {
        return procStatus;
    }

    public void setProcStatus(String procStatus) {
        this.procStatus = procStatus;
    }

    public String getNodeStatus() {
        return nodeStatus;
    }

    public void setNodeStatus(String nodeStatus) {
        this.nodeStatus = nodeStatus;
    }

    public String getRoleStatus() {
        return roleStatus;
    }

    public void setRoleStatus(String roleStatus) {
        this.roleStatus = roleStatus;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Boolean getCurrentNode() {
        return currentNode;
    }

    public void setCurrentNode(Boolean currentNode) {
        this.currentNode = currentNode;
    }

    public Boolean getRollbackNode() {
        return rollbackNode;
    }

    public void setRollbackNode(Boolean rollbackNode) {
        this.rollbackNode = rollbackNode;
    }

    public DynamicObjectCollection getRuNodeColl() {
        return ruNodeColl;
    }

    public DynamicObjectCollection getRuRoleColl() {
        return ruRoleColl;
    }

    public DynamicObjectCollection getRuTaskColl() {
        return ruTaskColl;
    }
}
