/*
 * One node of a calibration flow: id, position, node type id, name, and the first user of each of
 * its roles (ids and names aligned) with whether each user is enabled.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CalibrationFlowNodeBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private int nodeSeq;

    private Long nodeTypeId;

    private String nodeName;

    private List<Long> userIdList;

    private List<String> userNameList;

    /** User id to whether the user is enabled. */
    private Map<Long, Boolean> userStatusMap;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getNodeSeq() {
        return nodeSeq;
    }

    public void setNodeSeq(int nodeSeq) {
        this.nodeSeq = nodeSeq;
    }

    public Long getNodeTypeId() {
        return nodeTypeId;
    }

    public void setNodeTypeId(Long nodeTypeId) {
        this.nodeTypeId = nodeTypeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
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

    public Map<Long, Boolean> getUserStatusMap() {
        return userStatusMap;
    }

    public void setUserStatusMap(Map<Long, Boolean> userStatusMap) {
        this.userStatusMap = userStatusMap;
    }
}
