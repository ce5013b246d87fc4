/*
 * The parameters that start one runtime process for an evaluation object: flow version, person,
 * organisations, assessment period, activity, handler setting mode ("10" automatic, "20" manual),
 * workflow type and batch number. The batch-start scan stores it as JSON and reads the values back
 * by property name, so the getter names are a contract. flowDefId, rawRoles and rawTasks are only
 * filled in memory while a process is built or reset.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuProcBo {

    private Long flowVid;

    private DynamicObject person;

    private Long perfOrgId;

    private Long adminOrgId;

    private Integer assessYear;

    private String assessPeriod;

    private Long actEvalObjId;

    private Long activityId;

    private Long empPosRelId;

    private String settingMode;

    private String workflowType;

    private String batchNo;

    private Long flowDefId;

    /** Roles of the process being reset, reused when its roles are rebuilt. */
    private List<DynamicObject> rawRoles;

    /** Tasks of the process being reset, reused when its tasks are rebuilt. */
    private List<DynamicObject> rawTasks;

    public static Builder builder() {
        return new Builder();
    }

    public Long getFlowVid() {
        return flowVid;
    }

    public DynamicObject getPerson() {
        return person;
    }

    public Long getPerfOrgId() {
        return perfOrgId;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public Integer getAssessYear() {
        return assessYear;
    }

    public String getAssessPeriod() {
        return assessPeriod;
    }

    public Long getActEvalObjId() {
        return actEvalObjId;
    }

    public Long getActivityId() {
        return activityId;
    }

    public Long getEmpPosRelId() {
        return empPosRelId;
    }

    public String getSettingMode() {
        return settingMode;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Long getFlowDefId() {
        return flowDefId;
    }

    public void setFlowDefId(Long flowDefId) {
        this.flowDefId = flowDefId;
    }

    public List<DynamicObject> getRawRoles() {
        return rawRoles;
    }

    public void setRawRoles(List<DynamicObject> rawRoles) {
        this.rawRoles = rawRoles;
    }

    public List<DynamicObject> getRawTasks() {
        return rawTasks;
    }

    public void setRawTasks(List<DynamicObject> rawTasks) {
        this.rawTasks = rawTasks;
    }

    @Override
    public String toString() {
        return "FlowRuProcBo{flowVid=" + flowVid + ", person=" + (person == null ? null : person.get("id"))
                + ", perfOrgId=" + perfOrgId + ", adminOrgId=" + adminOrgId + ", assessYear=" + assessYear
                + ", assessPeriod=" + assessPeriod + ", actEvalObjId=" + actEvalObjId + ", activityId=" + activityId
                + ", empPosRelId=" + empPosRelId + ", settingMode=" + settingMode + ", workflowType=" + workflowType
                + ", batchNo=" + batchNo + ", flowDefId=" + flowDefId + "}";
    }

    /** Fills a new FlowRuProcBo property by property. */
    public static class Builder {

        private final FlowRuProcBo bo = new FlowRuProcBo();

        public Builder flowVid(Long flowVid) {
            bo.flowVid = flowVid;
            return this;
        }

        public Builder person(DynamicObject person) {
            bo.person = person;
            return this;
        }

        public Builder perfOrgId(Long perfOrgId) {
            bo.perfOrgId = perfOrgId;
            return this;
        }

        public Builder adminOrgId(Long adminOrgId) {
            bo.adminOrgId = adminOrgId;
            return this;
        }

        public Builder assessYear(Integer assessYear) {
            bo.assessYear = assessYear;
            return this;
        }

        public Builder assessPeriod(String assessPeriod) {
            bo.assessPeriod = assessPeriod;
            return this;
        }

        public Builder actEvalObjId(Long actEvalObjId) {
            bo.actEvalObjId = actEvalObjId;
            return this;
        }

        public Builder activityId(Long activityId) {
            bo.activityId = activityId;
            return this;
        }

        public Builder empPosRelId(Long empPosRelId) {
            bo.empPosRelId = empPosRelId;
            return this;
        }

        public Builder settingMode(String settingMode) {
            bo.settingMode = settingMode;
            return this;
        }

        public Builder workflowType(String workflowType) {
            bo.workflowType = workflowType;
            return this;
        }

        public Builder batchNo(String batchNo) {
            bo.batchNo = batchNo;
            return this;
        }

        public FlowRuProcBo build() {
            return bo;
        }
    }
}
