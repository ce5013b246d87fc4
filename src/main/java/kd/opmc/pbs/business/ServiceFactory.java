/*
 * Creates service objects by name. A static map from short keys to fully qualified class names is
 * filled once, when the class initializes. Each lookup loads the mapped class through this class's
 * own class loader and builds a new instance with its no-argument constructor, so nothing is
 * cached and every call returns a fresh object. The typed overload uses the simple name of the
 * class it is given as the key, so a key must equal the simple name of the type callers pass in.
 * An unknown key and a failed load or construction both end in a RuntimeException with the same
 * localized message.
 */
package kd.opmc.pbs.business;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;

/**
 * 服务获取工厂
 * <p>
 * 新增Service需在静态SERVICE_MAP中添加
 */
@Deprecated
public class ServiceFactory {
    /**
     * Maps a lookup key to an implementation class name and is written only in the static block
     * below, so later lookups read it without locking. Keys must be unique, because a repeated put
     * silently replaces the earlier class name. Values are kept as strings, so no implementation
     * class is loaded until its key is first requested.
     */
    private static final ConcurrentHashMap<String, String> SERVICE_MAP = new ConcurrentHashMap<>();

    static {
        SERVICE_MAP.put("IDepempService","kd.opmc.pbs.business.external.hrpi.impl.DepempServiceImpl");
        SERVICE_MAP.put("IHSPMService","kd.opmc.pbs.business.external.hspm.impl.HSPMServiceImpl");
        SERVICE_MAP.put("IHRPIWorkRoleService","kd.opmc.pbs.business.external.hrpi.impl.HRPIWorkRoleServiceImpl");
        SERVICE_MAP.put("IPersonChgService","kd.opmc.pbs.business.external.hpfs.impl.PersonChgServiceImpl");
        SERVICE_MAP.put("IStrategyService","kd.opmc.pbs.business.external.hrcs.impl.StrategyServiceImpl");
        SERVICE_MAP.put("IHAOSBatchAdminOrgInfoQueryService","kd.opmc.pbs.business.external.haos.impl.HAOSBatchAdminOrgInfoQueryServiceImpl");
        // Here the key equals the simple name of the implementation class itself, so callers pass
        // the concrete class and get a new instance of that same class.
        SERVICE_MAP.put("PerfCecycleApplicationService","kd.opmc.pbs.business.application.service.PerfCecycleApplicationService");
        SERVICE_MAP.put("PerfCecycleEntityService","kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfCecycleEntityService");
        SERVICE_MAP.put("PerfCecycleSerivce","kd.opmc.pbs.business.domain.perfcecycle.service.PerfCecycleSerivce");
        SERVICE_MAP.put("PotMemberApplicationService","kd.opmc.pbs.business.application.service.pot.PotMemberApplicationService");
        SERVICE_MAP.put("PotMemberDomainService","kd.opmc.pbs.business.domain.pot.service.PotMemberDomainService");
        SERVICE_MAP.put("PotMemberEntityService","kd.opmc.pbs.business.domain.pot.entityservice.PotMemberEntityService");
        SERVICE_MAP.put("ProjectOrgTeamApplicationService","kd.opmc.pbs.business.application.service.pot.ProjectOrgTeamApplicationService");
        SERVICE_MAP.put("ProjectOrgTeamDomainService","kd.opmc.pbs.business.domain.pot.service.ProjectOrgTeamDomainService");
        SERVICE_MAP.put("ProjectOrgTeamEntityService","kd.opmc.pbs.business.domain.pot.entityservice.ProjectOrgTeamEntityService");
        SERVICE_MAP.put("IHRPIPersonService","kd.opmc.pbs.business.external.hrpi.impl.HRPIPersonService");
        SERVICE_MAP.put("PotLabelApplicationService","kd.opmc.pbs.business.application.service.pot.PotLabelApplicationService");
        SERVICE_MAP.put("PotLabelDomainService","kd.opmc.pbs.business.domain.pot.service.PotLabelDomainService");
        SERVICE_MAP.put("PotLabelEntityService","kd.opmc.pbs.business.domain.pot.entityservice.PotLabelEntityService");
        SERVICE_MAP.put("AssessNodeApplicationService","kd.opmc.pbs.business.application.service.assessnode.AssessNodeApplicationService");
        SERVICE_MAP.put("AssessNodeDomainService","kd.opmc.pbs.business.domain.assessnode.service.AssessNodeDomainService");
        SERVICE_MAP.put("AssessNodeEntityService","kd.opmc.pbs.business.domain.assessnode.entityservice.AssessNodeEntityService");
        SERVICE_MAP.put("IHRCSMsgService","kd.opmc.pbs.business.external.hrcs.impl.HRCSMsgServiceImpl");
        SERVICE_MAP.put("IEmployeeService","kd.opmc.pbs.business.external.hrpi.impl.EmployeeServiceImpl");
        SERVICE_MAP.put("CycleSchemeEntityService","kd.opmc.pbs.business.domain.perfcecycle.entityservice.CycleSchemeEntityService");
        SERVICE_MAP.put("ScoreSystemEntityService","kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService");
        SERVICE_MAP.put("PerfLevelEntityService","kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService");
        SERVICE_MAP.put("IEPAAssessActivityService","kd.opmc.pbs.business.external.epa.impl.EPAAssessActivityServiceImpl");
        SERVICE_MAP.put("IEPAPerfWorkflowService","kd.opmc.pbs.business.external.epa.impl.EPAPerfWorkflowServiceImpl");
        SERVICE_MAP.put("IHRCSTipService","kd.opmc.pbs.business.external.hrcs.impl.HRCSTipServiceImpl");
        SERVICE_MAP.put("TimeTagApplicationService","kd.opmc.pbs.business.application.service.timetag.TimeTagApplicationService");
        SERVICE_MAP.put("TimeTagDomainService","kd.opmc.pbs.business.domain.timetag.service.TimeTagDomainService");
        SERVICE_MAP.put("TimeTagEntityService","kd.opmc.pbs.business.domain.timetag.entityservice.TimeTagEntityService");

        // Workflow application services follow the same rule, with the key equal to the class's
        // simple name.
        SERVICE_MAP.put("WorkFlowApplicationService","kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService");
        SERVICE_MAP.put("FlowDefProcApplicationService","kd.opmc.pbs.business.application.service.workflow.FlowDefProcApplicationService");
        
        // Entity services for workflow definition data, each under its own simple name as the key.
        SERVICE_MAP.put("FlowDefProcEntityService","kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService");
        SERVICE_MAP.put("FlowDefProcWithoutEntryEntityService","kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcWithoutEntryEntityService");
        SERVICE_MAP.put("WorkFlowEntityService","kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService");
        
        SERVICE_MAP.put("FlowDefProcDomainService","kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService");

       SERVICE_MAP.put("FlowDefRoleEntityService","kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService");

       SERVICE_MAP.put("WorkFlowDomainService","kd.opmc.pbs.business.domain.workflow.service.WorkFlowDomainService");
       
       SERVICE_MAP.put("BatchStartEvalEntityService","kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService");
       
       
       SERVICE_MAP.put("BatchFlowTaskService","kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService");
       SERVICE_MAP.put("MsgTemplateEntity","kd.opmc.pbs.business.domain.msg.entityservice.MsgTemplateEntity");

       SERVICE_MAP.put("MsgLogEntity","kd.opmc.pbs.business.domain.msg.entityservice.MsgLogEntity");
       SERVICE_MAP.put("MsgLogDomainService","kd.opmc.pbs.business.domain.msg.service.MsgLogDomainService");
       SERVICE_MAP.put("MessageCenterCallBackService","kd.opmc.pbs.business.domain.msg.service.MessageCenterCallBackService");
       SERVICE_MAP.put("MsgSendDomainService","kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService");
       SERVICE_MAP.put("MergeMsgSendService","kd.opmc.pbs.business.domain.msg.service.MergeMsgSendService");
       SERVICE_MAP.put("MsgSendApplication","kd.opmc.pbs.business.application.service.msg.MsgSendApplication");

       SERVICE_MAP.put("RollbackMsgSendService","kd.opmc.pbs.business.domain.msg.service.RollbackMsgSendService");

       // Runtime workflow process, node, role, task and operation services come next; each key
       // again equals the class's simple name.
       SERVICE_MAP.put("FlowRuProcApplicationService","kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService");

       SERVICE_MAP.put("FlowRuNodeEntityService","kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService");
       SERVICE_MAP.put("FlowRuProcEntityService","kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService");
       SERVICE_MAP.put("FlowRuRoleEntityService","kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService");
       SERVICE_MAP.put("FlowRuTaskEntityService","kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService");
       SERVICE_MAP.put("FlowRuOpEntityService","kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuOpEntityService");

       SERVICE_MAP.put("FlowRuProcDomainService","kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService");
       SERVICE_MAP.put("FlowHandlerDomainService","kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService");
       SERVICE_MAP.put("FlowRuMonitorDomainService","kd.opmc.pbs.business.domain.workflow.service.FlowRuMonitorDomainService");
       SERVICE_MAP.put("FlowHandlerBatchDomainService","kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService");
       SERVICE_MAP.put("IEPAEvalResultCalcService","kd.opmc.pbs.business.external.epa.impl.EPAEvalResultCalcServiceImpl");
       SERVICE_MAP.put("IHRCSDataPermissionService","kd.opmc.pbs.business.external.hrcs.impl.HRCSDataPermissionServiceImpl");

       SERVICE_MAP.put("FlowRunSupDomainService","kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService");
       SERVICE_MAP.put("CrossScoreDomainService","kd.opmc.pbs.business.domain.workflow.service.CrossScoreDomainService");
       SERVICE_MAP.put("CrossRoleSetEntityService","kd.opmc.pbs.business.domain.workflow.entityservice.CrossRoleSetEntityService");
       SERVICE_MAP.put("IndicatorRoleSetEntityService","kd.opmc.pbs.business.domain.workflow.entityservice.IndicatorRoleSetEntityService");
       SERVICE_MAP.put("FlowRuSecondDomainService","kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService");
       SERVICE_MAP.put("FlowDefNodeEntityService","kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService");
       SERVICE_MAP.put("BatchTaskmapEntityService","kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService");
       SERVICE_MAP.put("IEPARoleTypeService","kd.opmc.pbs.business.external.epa.impl.EPARoleTypeServiceImpl");
       SERVICE_MAP.put("IEPAActevalobjService","kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl");
       SERVICE_MAP.put("CustomServiceEntityService","kd.opmc.pbs.business.domain.customservice.entityservice.CustomServiceEntityService");
       SERVICE_MAP.put("CustomSerService","kd.opmc.pbs.business.domain.customservice.service.CustomSerService");
       // Mapped class names may sit under a domain package rather than an external one, for
       // example domain.workflow.outService.impl here.
       SERVICE_MAP.put("IWorkFlowOutService","kd.opmc.pbs.business.domain.workflow.outService.impl.WorkFlowOutServiceImpl");
       SERVICE_MAP.put("FlowRuTaskIndEntryService","kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService");

       // These two entries map into a unittest package. Each class is loaded only when its own key
       // is requested, so a missing class makes only that lookup fail.
       SERVICE_MAP.put("FlowRuTaskEntityUnitTestService","kd.opmc.pbs.unittest.form.web.entityservice.FlowRuTaskEntityUnitTestService");
       SERVICE_MAP.put("FlowRuProcEntityUnitTestService","kd.opmc.pbs.unittest.form.web.entityservice.FlowRuProcEntityUnitTestService");
       SERVICE_MAP.put("FlowBatchHandlerDomainService","kd.opmc.pbs.business.domain.workflow.service.FlowBatchHandlerDomainService");
       SERVICE_MAP.put("FlowAssistDomainService","kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService");

       // A key's package need not match its value's package; this interface key resolves to a
       // class in domain.common.service.
       SERVICE_MAP.put("ICustomTerminologyService","kd.opmc.pbs.business.domain.common.service.CustomTerminologyServiceImpl");
       SERVICE_MAP.put("CustomTerminologyDomainService","kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService");
       SERVICE_MAP.put("IMsgSendService","kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService");

       SERVICE_MAP.put("FlowCooperateDomainService","kd.opmc.pbs.business.domain.workflow.service.FlowCooperateDomainService");
       SERVICE_MAP.put("FlowCooperateRuProcDomainService","kd.opmc.pbs.business.domain.workflow.service.FlowCooperateRuProcDomainService");
       SERVICE_MAP.put("PerfParamConfigApplicationService","kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService");

       SERVICE_MAP.put("FlowRuTaskProcLogEntityService","kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskProcLogEntityService");
       SERVICE_MAP.put("FlowRuProcBatchDomainService","kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService");
       SERVICE_MAP.put("IWorkFlowTaskOutService","kd.opmc.pbs.business.domain.workflow.outService.impl.WorkFlowTaskOutServiceImpl");
       SERVICE_MAP.put("IEPAActEvalRecordService","kd.opmc.pbs.business.external.epa.impl.EPAActEvalRecordServiceImpl");
       SERVICE_MAP.put("IRoleTypeUserDefService","kd.opmc.pbs.business.domain.workflow.outService.impl.RoleTypeUserDefServiceImpl");

       // This key already ends in Impl and is the implementation's own simple name, so it is
       // looked up by the concrete class.
       SERVICE_MAP.put("OpmcPromptUpgradeServiceImpl","kd.opmc.pbs.business.upgrade.OpmcPromptUpgradeServiceImpl"); 
       
       SERVICE_MAP.put("IJumpTaskForNoAuditorService", "kd.opmc.pbs.business.domain.extpoint.impl.JumpTaskForNoAuditorService");
       SERVICE_MAP.put("IWorkflowSupportCopyService", "kd.opmc.pbs.business.domain.extpoint.impl.WorkflowSupportCopyService");
       SERVICE_MAP.put("IHRPIReviseRecordService","kd.opmc.pbs.business.external.hrpi.impl.IHRPIReviseRecordServiceImpl");
       SERVICE_MAP.put("IHRPIPersonSyncService","kd.opmc.pbs.business.external.hrpi.impl.IHRPIPersonSyncServiceImpl");

       SERVICE_MAP.put("CalibrationFlowDomainService","kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowDomainService");
       SERVICE_MAP.put("IEPACalibrationService","kd.opmc.pbs.business.external.epa.impl.EPACalibrationServiceImpl");

       SERVICE_MAP.put("NordisRuleEntityService","kd.opmc.pbs.business.domain.nordisrule.entityservice.NordisRuleEntityService");
       SERVICE_MAP.put("NordisRuleDomainService","kd.opmc.pbs.business.domain.nordisrule.service.NordisRuleDomainService");

       SERVICE_MAP.put("NordisRuleApplicationService","kd.opmc.pbs.business.application.service.nordisrule.NordisRuleApplicationService");

       SERVICE_MAP.put("CalibrationFlowRunDomainService","kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowRunDomainService");

       // Key and value both live under the external pss package, and the value's simple name has
       // no Impl suffix.
       SERVICE_MAP.put("IPSSTodoMsgService","kd.opmc.pbs.business.external.pss.impl.PSSTodoMsgService");
       SERVICE_MAP.put("ITodoMsgSyncService","kd.opmc.pbs.business.domain.extpoint.impl.TodoMsgSyncService");
       SERVICE_MAP.put("BatchDataConfigEntityService","kd.opmc.pbs.business.domain.param.entityservice.BatchDataConfigEntityService");
       SERVICE_MAP.put("BatchDataConfigDomainService","kd.opmc.pbs.business.domain.param.service.BatchDataConfigDomainService");
       // Last entry in the map. A new service is only reachable after a put here, because both
       // getService overloads read only this map.
       SERVICE_MAP.put("BatchDataConfigApplicationService","kd.opmc.pbs.business.application.service.param.BatchDataConfigApplicationService");
    }

    /**
     * 获取服务对象
     *
     * @param clazz 要返回的Service类型
     * @param <T> 返回的Service类型
     * @return Service
     */
    public static <T> T getService(Class<T> clazz) {
        // The key is the simple name without the package, so
        // getService(PotMemberDomainService.class) looks up "PotMemberDomainService" and loads the
        // mapped class. Two types with the same simple name in different packages therefore
        // resolve to the same entry. The cast is unchecked, so if the mapped class does not match
        // clazz, the error appears as a ClassCastException where the caller uses the result. A
        // null clazz fails with NullPointerException before any lookup.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 获取服务对象
     *
     * @param serviceName 服务名
     * @return 服务对象
     */
    public static Object getService(String serviceName) {
        // ConcurrentHashMap does not accept null keys, so a null serviceName throws
        // NullPointerException here instead of the localized error below.
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            // The localized text is loaded by resource key and group, and its %s placeholder is
            // filled with the requested service name.
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到“%s”对应的服务实现。", "ServiceFactory_0", "opmc-pbs-business",
                new Object[0]), serviceName));
        }
        try {
            // Loads through the class loader of ServiceFactory, so every mapped class must be
            // visible to that loader.
            Class clz = ServiceFactory.class.getClassLoader().loadClass(className);
            // Needs a public no-argument constructor. Any Exception thrown while loading or
            // constructing the class is caught below, but Errors such as
            // ExceptionInInitializerError are not Exceptions and pass straight to the caller.
            return clz.newInstance();
        } catch (Exception exp) {
            // Uses the same message as an unknown key but keeps the original exception as the
            // cause, which is the only way to tell a failed load or construction from a missing
            // mapping.
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到“%s”对应的服务实现。", "ServiceFactory_0", "opmc-pbs-business",
                new Object[0]), serviceName), exp);
        }
    }
}
