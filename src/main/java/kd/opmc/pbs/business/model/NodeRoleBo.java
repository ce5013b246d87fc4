/*
 * One role of a flow node as the flow designer hands it in: position, name, role type id, weight,
 * out-flow rule, appointed users or posts, the JSON config, and the role settings that are copied
 * unchanged onto the role definition row.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.util.List;

/**
 * Setters store their arguments as given and getters return them, with no checks, so a missing
 * value reads as null for the object fields and as 0 or false for the primitives.
 */
public class NodeRoleBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an unset id reads as 0 rather than null.
     */
    private long id;

    private int roleSeq;

    private String roleName;

    /**
     * Boxed Long: it may be null, and it must be compared with equals, because ids such as
     * RoleTypeConstants.APPOINTOR (900106) lie outside the small-value Long cache and == would
     * compare references.
     */
    private Long roleType;

    /**
     * A double: weights like 0.1 and 0.2 add up to 0.30000000000000004, not 0.3, so sums of
     * weights are not exact.
     */
    private double roleWeight;

    /** FlowDefRoleOutEnum code. */
    private String outFlow;

    /**
     * One list serves both users and posts; the bean does not record which kind its ids are, and
     * it keeps the caller's list reference.
     */
    private List<Long> multiUserOrPost;

    /** JSON config, read back as NodeRoleConfigBo. */
    private String confjson;

    private String secondType;

    /**
     * Primitive, so an unset value reads as 0.
     */
    private long secondF7;

    private boolean issameOrg;

    /**
     * An int that reads as 0 when never set; no lower bound is enforced here.
     */
    private int minNum;

    /**
     * Another int that defaults to 0; the bean gives it no range.
     */
    private int turnoverSort;

    private boolean reviewercanedit;

    private String evaviewPerm;

    private boolean isHideEvaname;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getRoleSeq() {
        return roleSeq;
    }

    public void setRoleSeq(int roleSeq) {
        this.roleSeq = roleSeq;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public Long getRoleType() {
        return roleType;
    }

    public void setRoleType(Long roleType) {
        this.roleType = roleType;
    }

    public double getRoleWeight() {
        return roleWeight;
    }

    public void setRoleWeight(double roleWeight) {
        this.roleWeight = roleWeight;
    }

    public String getOutFlow() {
        return outFlow;
    }

    public void setOutFlow(String outFlow) {
        this.outFlow = outFlow;
    }

    public List<Long> getMultiUserOrPost() {
        return multiUserOrPost;
    }

    public void setMultiUserOrPost(List<Long> multiUserOrPost) {
        this.multiUserOrPost = multiUserOrPost;
    }

    public String getConfjson() {
        return confjson;
    }

    public void setConfjson(String confjson) {
        this.confjson = confjson;
    }

    public String getSecondType() {
        return secondType;
    }

    public void setSecondType(String secondType) {
        this.secondType = secondType;
    }

    public long getSecondF7() {
        return secondF7;
    }

    public void setSecondF7(long secondF7) {
        this.secondF7 = secondF7;
    }

    public boolean isIssameOrg() {
        return issameOrg;
    }

    public void setIssameOrg(boolean issameOrg) {
        this.issameOrg = issameOrg;
    }

    public int getMinNum() {
        return minNum;
    }

    public void setMinNum(int minNum) {
        this.minNum = minNum;
    }

    public int getTurnoverSort() {
        return turnoverSort;
    }

    public void setTurnoverSort(int turnoverSort) {
        this.turnoverSort = turnoverSort;
    }

    public boolean isReviewercanedit() {
        return reviewercanedit;
    }

    public void setReviewercanedit(boolean reviewercanedit) {
        this.reviewercanedit = reviewercanedit;
    }

    public String getEvaviewPerm() {
        return evaviewPerm;
    }

    public void setEvaviewPerm(String evaviewPerm) {
        this.evaviewPerm = evaviewPerm;
    }

    public boolean getIsHideEvaname() {
        return isHideEvaname;
    }

    public void setIsHideEvaname(boolean isHideEvaname) {
        this.isHideEvaname = isHideEvaname;
    }
}
