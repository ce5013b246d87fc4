/*
 * Reads, creates and deletes runtime workflow process records of the pbs_flowruproc entity through
 * the inherited OpmcEntityService helpers, with HELPER tying every call to that entity. Most
 * lookups select by activity evaluation object and drop processes whose status is DEPRECATED. They
 * differ only in extra filters and in whether they go through query, queryOriginalArray or
 * loadDynamicObjectArray. Creation happens in two steps: generateRuProcessDynObj fills a new
 * object from a FlowRuProcBo and its flow definition, then the public generateRuProcess overloads
 * assign a number and save only on request. batchGenerateRuProcess reserves all numbers at once
 * and leaves saving to the caller.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.RefObjTypeEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;

public class FlowRuProcEntityService extends OpmcEntityService {

    /**
     * Shared by every instance; getServiceHelper hands it to the base class, so all inherited
     * reads, saves and deletes target pbs_flowruproc.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowruproc");

    /**
     * Shared field list for queryRuProcByPk, queryProcByPkIds, the two workflow-type lookups and
     * procsProgressingOrFinishByProdefActivity, so adding or removing a field here changes what
     * all of them return; name and number are not in it.
     */
    private static final String SELECTPROPERTIES = "id, ismatrixproc, procstatus, updatestatustime, modifier,person, modifytime,nodenum, currentnode,currentnode.index,remark, assessyear, assessperiod, activity, perforg,  creator, majorproc, actevalobj,workflowtype,settingmode,entryentity,entryentity.ruroleid,defproc.id,defproc.name,flowv";

    @Deprecated
    public static FlowRuProcEntityService getInstance() {
        // Delegates to ServiceFactory instead of calling the constructor.
        return ServiceFactory.getService(FlowRuProcEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject queryRuProcByPk(Long pk) {
        return queryOne(SELECTPROPERTIES, pk);
    }

    public DynamicObject[] queryPersonByPkIds(List<Long> pkIds) {
        // Returns only id and person, enough to map each process to its person; ids that match no
        // row are simply absent from the result.
        QFilter qFilter = new QFilter("id", "in", pkIds);
        return query("id, person", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryProcByPkIds(List<Long> pkIds) {
        QFilter qFilter = new QFilter("id", "in", pkIds);
        return query(SELECTPROPERTIES, new QFilter[]{qFilter});
    }

    public DynamicObject queryProcStatus(Long ruProcId) {
        // Reads only procstatus, through queryOriginalOne rather than the queryOne used by
        // queryRuProcByPk.
        return queryOriginalOne("procstatus", ruProcId);
    }

    public DynamicObject[] queryProcByEvaObjIds(List<Long> actEvalObjIds) {
        QFilter qFilter = new QFilter("actevalobj", "in", actEvalObjIds);
        // Excluding DEPRECATED keeps every other status, NOTACTIVE included;
        // queryNoDeprecatedProcByEvaObjIds builds the same filter.
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryEvaluateProcByEvaObjIds(List<Long> actEvalObjIds) {
        QFilter qFilter = new QFilter("actevalobj", "in", actEvalObjIds);
        // Restricts to workflow type code "2" and also drops NOTACTIVE, so processes that are
        // NOTACTIVE or DEPRECATED are both left out.
        qFilter.and("workflowtype", "=", "2");
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.NOTACTIVE.getCode());
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryNoDeprecatedProcByEvaObjIds(List<Long> actEvalObjIds) {
        QFilter qFilter = new QFilter("actevalobj", "in", actEvalObjIds);
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryProcByActObjIds(List<Long> actEvaObjIdList) {
        QFilter qFilter = new QFilter("actevalobj", "in", actEvaObjIdList);
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());
        // Selects only id, name, workflowtype and actevalobj through queryOriginalArray, a narrow
        // field list compared with the full loads around it.
        return queryOriginalArray("id,name,workflowtype,actevalobj", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryRunProcByEvaObjIds(List<Long> actEvalObjIds) {
        QFilter qFilter = new QFilter("actevalobj", "in", actEvalObjIds);
        // Keeps only RUNNING and PENDING processes; NOTACTIVE, DEPRECATED and any other status are
        // dropped.
        qFilter.and("procstatus", "in",
                Arrays.asList(FlowRuProcStatusEnum.RUNNING.getCode(), FlowRuProcStatusEnum.PENDING.getCode()));
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryOriginalProcByEvaObjAndDefprocIdList(List<Long> actEvaObjIdList, List<Long> defprocIdList) {
        QFilter qFilter = new QFilter("actevalobj", "in", actEvaObjIdList);
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());
        // The two lists are matched independently, not pairwise: objects [A, B] with definitions
        // [X, Y] also return an A process on definition Y.
        qFilter.and("defproc", "in", defprocIdList);
        return queryOriginalArray("id,actevalobj,defproc.id", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryEvalProcByEvaObjIdsAndActId(List<Long> actEvalObjIds, Long activityId, String workFlowType) {
        QFilter qFilter = new QFilter("actevalobj", "in", actEvalObjIds);
        // Activity and workflow type are always applied here, unlike loadRuProcByActEvalObjIds,
        // which skips the type when it is empty.
        qFilter.and("activity", "=", activityId);
        qFilter.and("workflowtype", "=", workFlowType);
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryProcByEvaObjIdAndDefprocId(Long actEvaObj, Long defprocId) {
        // Single-object, single-definition form of queryProcByEvaObjIdAndDefprocIds, with the same
        // DEPRECATED exclusion.
        QFilter qFilter = new QFilter("actevalobj", "=", actEvaObj);
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());
        qFilter.and("defproc", "=", defprocId);
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryProcByEvaObjIdAndDefprocIds(List<Long> actEvaObjIdList, List<Long> defprocIdList) {
        QFilter qFilter = new QFilter("actevalobj", "in", actEvaObjIdList);
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());
        qFilter.and("defproc", "in", defprocIdList);
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public boolean deleteProcByPk(List<Long> pks) {

        QFilter qFilter = new QFilter("id", "in", pks);

        // Returns true when at least one row was deleted; ids that match nothing yield false.
        return this.deleteByFilter(new QFilter[]{qFilter}) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public DynamicObject generateRuProcess(FlowRuProcBo flowRuProcBo, DynamicObject flowDef, String name, boolean isSave){

        DynamicObject ruProcess = generateRuProcessDynObj(flowRuProcBo, flowDef, name);
        // The number is taken after the object is filled because the code rule receives the built
        // object; with isSave false the object comes back unsaved and the caller must persist it.
        ruProcess.set("number", CodeRuleServiceHelper.getNumber("pbs_flowruproc", ruProcess, null));
        if(isSave){
            saveOne(ruProcess);
        }
        return ruProcess;
    }

    public DynamicObject generateRuProcess(FlowRuProcBo flowRuProcBo, DynamicObject flowDef, String name, boolean isSave, String codeNumber){

        DynamicObject ruProcess = generateRuProcessDynObj(flowRuProcBo, flowDef, name);
        // A null or empty codeNumber falls back to the code rule, so a batch caller still gets a
        // number if a reserved slot is empty; any other value is used unchanged.
        if(HRStringUtils.isEmpty(codeNumber)){
            ruProcess.set("number", CodeRuleServiceHelper.getNumber("pbs_flowruproc", ruProcess, null));
        } else {
            ruProcess.set("number", codeNumber);
        }

        if(isSave){
            saveOne(ruProcess);
        }
        return ruProcess;
    }

    /**
     * Builds an unsaved process in the NOTACTIVE state, stamping creator and modifier with the
     * current user and all time fields with one shared Date.
     */
    private DynamicObject generateRuProcessDynObj(FlowRuProcBo flowRuProcBo, DynamicObject flowDef, String name){

        DynamicObject ruProcess = generateEmptyDynamicObject();
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();

        ruProcess.set("creator", userId);
        ruProcess.set("createtime", date);
        ruProcess.set("modifier", userId);
        ruProcess.set("modifytime", date);
        DynamicObject person = flowRuProcBo.getPerson();
        ruProcess.set("person", person);

        String procName = "";
        // The name is the person's name followed by the workflow name; without a person or person
        // name it stays empty even when name is given. Example: person name "A" and name "Review"
        // give "AReview".
        if(null != person && null != person.getString("name")) {
            procName = person.getString("name") + name;
        }
        // Cut to the first 100 characters, so a 70-character person name plus a 40-character
        // workflow name (110) keeps only 100.
        if (!HRStringUtils.isEmpty(procName) && procName.length() > 100) {
            procName = procName.substring(0, 100);
        }
        ruProcess.set("name", procName);

        ruProcess.set("ismatrixproc", flowDef.get("ismatrixproc"));
        ruProcess.set("ismajorproc", flowDef.get("ismajorproc"));
        ruProcess.set("workflowtype", flowDef.get("workflowtype"));
        // A matrix flow definition yields the AREA reference type, any other the FORM type.
        ruProcess.set("refobjtype", flowDef.getBoolean("ismatrixproc") ? RefObjTypeEnum.AREA.getCode() : RefObjTypeEnum.FORM.getCode());

        ruProcess.set("defproc", flowDef.getPkValue());
        // Every new process starts NOTACTIVE, so status-filtered lookups such as
        // queryEvaluateProcByEvaObjIds and queryRunProcByEvaObjIds skip it until its status
        // changes.
        ruProcess.set("procstatus", FlowRuProcStatusEnum.NOTACTIVE.getCode());
        ruProcess.set("updatestatustime", date);
        ruProcess.set("flowv", flowRuProcBo.getFlowVid());
        ruProcess.set("perforg", flowRuProcBo.getPerfOrgId());

        ruProcess.set("adminorg", flowRuProcBo.getAdminOrgId());
        ruProcess.set("assessyear", flowRuProcBo.getAssessYear());
        ruProcess.set("assessperiod", flowRuProcBo.getAssessPeriod());
        // nodenum is the row count of the definition's nodeentry collection, e.g. a definition
        // with four node rows gives 4; it is set at creation only.
        ruProcess.set("nodenum", flowDef.getDynamicObjectCollection("nodeentry").size());

        ruProcess.set("index", flowDef.get("index"));
        ruProcess.set("actevalobj", flowRuProcBo.getActEvalObjId());
        ruProcess.set("activity", flowRuProcBo.getActivityId());
        ruProcess.set("empposrel", flowRuProcBo.getEmpPosRelId());
        ruProcess.set("settingmode", flowRuProcBo.getSettingMode());

        ruProcess.set("updatestatustime", date);
        ruProcess.set("modifier", UserServiceHelper.getCurrentUserId());
        ruProcess.set("modifytime", date);
        return ruProcess;
    }

    /**
     * Returns only ids that are still PENDING, with the status and audit fields needed to change
     * the status; ids in another status or unknown ids are left out.
     */
    public DynamicObject[] queryPendingProcByIds(Set<Long> procIds){

        QFilter filter = new QFilter("id", "in", procIds);
        filter.and("procstatus", "=", FlowRuProcStatusEnum.PENDING.getCode());
        String property = "id, procstatus, updatestatustime, modifier, modifytime";

        return query(property, filter.toArray());
    }

    public DynamicObject[] loadRuProcByIds(List<Long> ruProcIds) {
        QFilter qFilter = new QFilter("id", "in", ruProcIds);
        // Same id filter as queryRuProcByIds, but through loadDynamicObjectArray with no field
        // list.
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryRuProcByIds(List<Long> ruProcIds) {
        QFilter qFilter = new QFilter("id", "in", ruProcIds);
        return query("id, procstatus, updatestatustime, modifier, modifytime, currentnode, assessyear,"
                + "assessperiod, activity, perforg.id,entryentity.ruroleid,workflowtype,defproc.id,defproc.name", new QFilter[]{qFilter});
    }

    public DynamicObject[] loadRuProcByActEvalObjIds(List<Long> actEvalObjIds, String workflowType){
        QFilter qFilter = new QFilter("actevalobj", "in", actEvalObjIds);
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());
        // A null or empty workflowType leaves the type unfiltered, so all non-deprecated processes
        // of the objects are returned.
        if (HRStringUtils.isNotEmpty(workflowType)) {
            qFilter.and("workflowtype", "=", workflowType);
        }
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] loadRuProcByActEvalObjIds(Long activityId, List<Long> actEvalObjIds, String workflowType){
        QFilter qFilter = new QFilter("actevalobj", "in", actEvalObjIds);
        // Same as the other overload, but also limited to one activity.
        qFilter.and("activity", "=", activityId);
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());
        if (HRStringUtils.isNotEmpty(workflowType)) {
            qFilter.and("workflowtype", "=", workflowType);
        }
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject queryProcByActevaObjAndWorkflowType(Long actevaObjId, String workflowType) {

        // Unlike most lookups here it does not exclude DEPRECATED processes, so a deprecated
        // process of this object and type can be the one returned.
        QFilter qFilter = new QFilter("actevalobj", "=", actevaObjId).and("workflowtype", "=", workflowType);
        return queryOne(SELECTPROPERTIES, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryProcsByActevaObjAndWorkflowType(List<Long> actevaObjIdList, String workflowType) {

        QFilter qFilter = new QFilter("actevalobj", "in", actevaObjIdList).and("workflowtype", "=", workflowType);
        // List form of queryProcByActevaObjAndWorkflowType, likewise with no status filter.
        return query(SELECTPROPERTIES, new QFilter[]{qFilter});
    }

    public List<DynamicObject> batchGenerateRuProcess(List<FlowRuProcBo> flowRuProcBoList) {
        List<DynamicObject> ruProcessList = new ArrayList<>(flowRuProcBoList.size());
        FlowRuProcBatchDomainService domainService = new FlowRuProcBatchDomainService();
        // This empty object only gives the code rule its context; getBatchNumber reserves one
        // number per BO in a single call, and batchNumber[i] goes to the i-th BO.
        DynamicObject ruProcess = generateEmptyDynamicObject();
        String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("pbs_flowruproc", ruProcess, null,
                flowRuProcBoList.size());

        for (int i = 0; i < flowRuProcBoList.size(); i++) {
            FlowRuProcBo flowRuProcBo = flowRuProcBoList.get(i);
            // The workflow supplies the name and the flow definition supplies the fields, both
            // looked up by the BO's flow version id.
            DynamicObject workflow = domainService.getWorkflowMap(flowRuProcBo.getFlowVid()).getWorkflow();
            DynamicObject flowDef = domainService.getWorkflowMap(flowRuProcBo.getFlowVid()).getFlowDef();
            // isSave is false, so nothing is saved here; the caller receives the list in input
            // order and must persist it.
            ruProcessList.add(generateRuProcess(flowRuProcBo, flowDef, workflow.getString("name"), false, batchNumber[i]));
        }
        return ruProcessList;
    }

    public DynamicObject[] procsProgressingOrFinishByProdefActivity(Long activityId, Long procDefId) {

        // Matches RUNNING, PENDING, STOP and FINISHED, so NOTACTIVE and DEPRECATED processes of
        // this activity and definition are not returned.
        QFilter qFilter = new QFilter("activity", "=", activityId).and("defproc.id", "=", procDefId)
                .and("procstatus", "in",
                        Arrays.asList(FlowRuProcStatusEnum.RUNNING.getCode(), FlowRuProcStatusEnum.PENDING.getCode(),
                                FlowRuProcStatusEnum.STOP.getCode(), FlowRuProcStatusEnum.FINISHED.getCode()));

        return queryOriginalArray(SELECTPROPERTIES, new QFilter[]{qFilter});
    }
}
