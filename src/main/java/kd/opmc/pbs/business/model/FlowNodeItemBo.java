/*
 * Holds the settings of one flow node as a serializable bean, including its position, type,
 * handler and copy targets, score-adjust limits and attached users and roles. Values go in and out
 * only through the getters and setters, which store and return them without checks or copies.
 * toString renders every field as JSON-like text, passing string fields through trans so that
 * empty values print as a single space.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.hr.hbp.common.util.HRObjectUtils;

public class FlowNodeItemBo implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization treating instances as compatible after
     * fields are added or removed; changing it makes previously serialized forms fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive long id fields such as this one default to 0 and cannot hold null, so 0 is the
     * only way an unset id shows.
     */
    private long id;

    private int nodeSeq;

    private String nodeName;

    /**
     * Unlike the primitive ids, nodeType and handlerType are boxed Long and stay null until set;
     * toString then prints them as the quoted text null.
     */
    private Long nodeType;

    private String nodeTypeCode;

    /**
     * Stored as a double, so toString prints it in Java double notation, for example 0.5 or
     * 1.0E-4.
     */
    private double nodeWeight;

    private boolean isMatrixNode;

    private boolean isMajorNode;

    private long majorNodeSeq;

    private Long handlerType;

    private long appointment;

    private List<Long> multiUserOrPost;

    private List<FlowUserBo> userBoList;

    private boolean isLast;

    private boolean crossScore;

    private boolean supportTotalScore;

    private boolean isCopy;

    private long copyPerson;

    private long copyAppointPerson;

    private boolean manualop;

    private boolean sameauditjump;

    /**
     * Both adjust limits are BigDecimal, null until set, and stored as given with no ordering
     * check between them.
     */
    private BigDecimal adjusetScoreLowerlimit;

    private BigDecimal adjustScoreUplimit;

    private long copyAppointPos;

    private long copyAppointAdminOrg;

    private long appointPos;

    private long adminOrg;

    private long sourceNodeId;

    private String nodeOp;

    /**
     * Defaults to the string "0" rather than null, so a node never given a value still prints as 0
     * in toString.
     */
    private String isChange="0";

    private List<NodeRoleBo> nodeRoleList;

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

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public double getNodeWeight() {
        return nodeWeight;
    }

    public void setNodeWeight(double nodeWeight) {
        this.nodeWeight = nodeWeight;
    }

    /**
     * Returns the primitive field autoboxed to Boolean, so the result is never null even though
     * the return type allows it.
     */
    public Boolean isMatrixNode() {
        return isMatrixNode;
    }

    public void setIsMatrixNode(boolean isMatrixNode) {
        this.isMatrixNode = isMatrixNode;
    }

    public Boolean isMajorNode() {
        return isMajorNode;
    }

    public void setIsMajorNode(boolean isMajorNode) {
        this.isMajorNode = isMajorNode;
    }

    public long getMajorNodeSeq() {
        return majorNodeSeq;
    }

    public void setMajorNodeSeq(long majorNodeSeq) {
        this.majorNodeSeq = majorNodeSeq;
    }

    public String getNodeTypeCode() {
        return nodeTypeCode;
    }

    public void setNodeTypeCode(String nodeTypeCode) {
        this.nodeTypeCode = nodeTypeCode;
    }

    public Long getHandlerType() {
        return handlerType;
    }

    public void setHandlerType(Long handlerType) {
        this.handlerType = handlerType;
    }

    public long getAppointment() {
        return appointment;
    }

    public void setAppointment(long appointment) {
        this.appointment = appointment;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that changes it changes this node;
     * the same holds for userBoList and nodeRoleList.
     */
    public List<Long> getMultiUserOrPost() {
        return multiUserOrPost;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show here.
     */
    public void setMultiUserOrPost(List<Long> multiUserOrPost) {
        this.multiUserOrPost = multiUserOrPost;
    }

    public List<FlowUserBo> getUserBoList() {
        return userBoList;
    }

    public void setUserBoList(List<FlowUserBo> userBoList) {
        this.userBoList = userBoList;
    }

    public List<NodeRoleBo> getNodeRoleList() {
        return nodeRoleList;
    }

    public void setNodeRoleList(List<NodeRoleBo> nodeRoleList) {
        this.nodeRoleList = nodeRoleList;
    }

    /**
     * getIsLast and setIsLast pair with the field isLast, and setCopy writes isCopy, so accessor
     * names do not follow the field names.
     */
    public boolean getIsLast() {
        return isLast;
    }

    public void setIsLast(boolean last) {
        isLast = last;
    }

    public Long getNodeType() {
        return nodeType;
    }

    public void setNodeType(Long nodeType) {
        this.nodeType = nodeType;
    }

    public boolean isCrossScore() {
        return crossScore;
    }

    public void setCrossScore(boolean crossScore) {
        this.crossScore = crossScore;
    }

    public boolean isSupportTotalScore() {
        return supportTotalScore;
    }

    public void setSupportTotalScore(boolean supportTotalScore) {
        this.supportTotalScore = supportTotalScore;
    }

    public boolean isCopy() {
        return isCopy;
    }

    public void setCopy(boolean copy) {
        isCopy = copy;
    }

    public long getCopyPerson() {
        return copyPerson;
    }

    public void setCopyPerson(long copyPerson) {
        this.copyPerson = copyPerson;
    }

    public long getCopyAppointPerson() {
        return copyAppointPerson;
    }

    public void setCopyAppointPerson(long copyAppointPerson) {
        this.copyAppointPerson = copyAppointPerson;
    }

    public boolean isManualop() {
        return manualop;
    }

    public void setManualop(boolean manualop) {
        this.manualop = manualop;
    }

    public BigDecimal getAdjusetScoreLowerlimit() {
        return adjusetScoreLowerlimit;
    }

    public void setAdjusetScoreLowerlimit(BigDecimal adjusetScoreLowerlimit) {
        this.adjusetScoreLowerlimit = adjusetScoreLowerlimit;
    }

    public BigDecimal getAdjustScoreUplimit() {
        return adjustScoreUplimit;
    }

    public void setAdjustScoreUplimit(BigDecimal adjustScoreUplimit) {
        this.adjustScoreUplimit = adjustScoreUplimit;
    }

    public long getCopyAppointPos() {
        return copyAppointPos;
    }

    public void setCopyAppointPos(long copyAppointPos) {
        this.copyAppointPos = copyAppointPos;
    }

    public long getCopyAppointAdminOrg() {
        return copyAppointAdminOrg;
    }

    public void setCopyAppointAdminOrg(long copyAppointAdminOrg) {
        this.copyAppointAdminOrg = copyAppointAdminOrg;
    }

    public long getAppointPos() {
        return appointPos;
    }

    public void setAppointPos(long appointPos) {
        this.appointPos = appointPos;
    }

    public long getAdminOrg() {
        return adminOrg;
    }

    public void setAdminOrg(long adminOrg) {
        this.adminOrg = adminOrg;
    }

    public boolean isSameauditjump() {
        return sameauditjump;
    }

    public void setSameauditjump(boolean sameauditjump) {
        this.sameauditjump = sameauditjump;
    }

    public long getSourceNodeId() {
        return sourceNodeId;
    }

    public void setSourceNodeId(long sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }

    public String getNodeOp() {
        return nodeOp;
    }

    public void setNodeOp(String nodeOp) {
        this.nodeOp = nodeOp;
    }

    public String getIsChange() {
        return isChange;
    }

    public void setIsChange(String isChange) {
        this.isChange = isChange;
    }

    @Override
    public String toString() {
        // Builds the text field by field: numbers, booleans, lists and BigDecimals are appended
        // bare, while names, codes, nodeOp and the boxed type ids are wrapped in quotes.
        final StringBuilder sb = new StringBuilder("{");
        sb.append(" \"nodeSeq\":")
                .append(nodeSeq);
        sb.append(", \"nodeName\":\"")
                .append(trans(nodeName)).append('\"');
        sb.append(", \"nodeType\":\"")
                .append(nodeType).append('\"');
        sb.append(", \"nodeTypeCode\":\"")
                .append(trans(nodeTypeCode)).append('\"');
        sb.append(", \"nodeWeight\":")
                .append(nodeWeight);
        sb.append(", \"isMatrixNode\":")
                .append(isMatrixNode);
        sb.append(", \"isMajorNode\":")
                .append(isMajorNode);
        sb.append(", \"majorNodeSeq\":")
                .append(majorNodeSeq);
        sb.append(", \"handlerType\":\"")
                .append(handlerType).append('\"');
        sb.append(", \"appointment\":")
                .append(appointment);
        // Lists print through their own toString, so FlowUserBo and NodeRoleBo elements appear as
        // those classes render themselves; a null list prints as null.
        sb.append(", \"multiUserOrPost\":")
                .append(multiUserOrPost);
        sb.append(", \"userBoList\":")
                .append(userBoList);
        sb.append(", \"crossScore\":")
                .append(crossScore);
        sb.append(", \"supportTotalScore\":")
                .append(supportTotalScore);
        sb.append(", \"isCopy\":")
                .append(isCopy);
        sb.append(", \"copyPerson\":")
                .append(copyPerson);
        sb.append(", \"copyAppointPerson\":")
                .append(copyAppointPerson);
        sb.append(", \"copyAppointPos\":")
                .append(copyAppointPos);
        sb.append(", \"copyAppointAdminOrg\":")
                .append(copyAppointAdminOrg);
        sb.append(", \"appointPos\":")
                .append(appointPos);
        sb.append(", \"adminOrg\":")
                .append(adminOrg);
        sb.append(", \"manualop\":")
                .append(manualop);
        sb.append(", \"adjusetScoreLowerlimit\":")
                .append(adjusetScoreLowerlimit);
        sb.append(", \"adjustScoreUplimit\":")
                .append(adjustScoreUplimit);
        sb.append(", \"nodeRoleList\":")
                .append(nodeRoleList);
        sb.append(", \"isLast\":")
                .append(isLast);
        sb.append(", \"id\":")
                .append(id);
        sb.append(", \"sameauditjump\":")
                .append(sameauditjump);
        sb.append(", \"sourceNodeId\":")
                .append(sourceNodeId);
        // isChange goes through trans but is not quoted, so the default "0" prints as a bare 0 and
        // an empty value as a single space.
        sb.append(", \"isChange\":")
                .append(trans(isChange));
        // nodeOp is quoted after trans, so a value that HRObjectUtils.isEmpty reports empty prints
        // as a quoted single space.
        sb.append(", \"nodeOp\":\"")
                .append(trans(nodeOp)).append('\"');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Substitutes a single space for any value that HRObjectUtils.isEmpty reports empty and
     * returns other values unchanged; only toString calls it.
     */
    private String trans(String value) {
        if (HRObjectUtils.isEmpty(value)) {
            return " ";
        }
        return value;
    }

}
