/*
 * Adds and removes cross-task handlers on workflows that are already running, in batches of
 * assignment parameters. The add path loads the roles and their non-co tasks, builds handler tasks
 * through private helpers, and appends any missing indicator entries. It then derives task, node
 * and process status and saves everything in one transaction, after which it sends messages and
 * runs the process. The delete path groups requests per task and derives status in the
 * cross-delete mode. Inside one transaction it expires the co tasks of expired hosts, removes the
 * indicator entries, updates evaluation records and creates process info. Both paths return the
 * results that the helpers collect.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.msg.service.MergeMsgSendService;
import kd.opmc.pbs.business.domain.msg.service.RollbackMsgSendService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowDefRoleOutEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowOutService;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService;
import kd.opmc.pbs.business.domain.workflow.outService.impl.WorkFlowOutServiceImpl;
import kd.opmc.pbs.business.domain.workflow.outService.impl.WorkflowCommonServiceImpl;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.CrossTaskHandleVo;
import kd.opmc.pbs.business.external.epa.IEPAActEvalRecordService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActEvalRecordServiceImpl;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.business.localinvoke.LocalServiceInvokeHelper;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

/**
 * Batch variant of FlowHandlerDomainService. Unqualified helpers such as assembleStatus,
 * getRoleDefOp and runProcessAfterHandler are declared further down in this class; the static
 * message sets and map are shared read-only state built once per class load.
 */
public class FlowHandlerBatchDomainService extends FlowHandlerDomainService {
    /**
     * Logger of the {@link FlowHandlerBatchDomainService} class.
     */
    private static final Log LOG = LogFactory.getLog(FlowHandlerBatchDomainService.class);

    /**
     * Operation code for adding a handler.
     */
    private static final String ADD_HANDLER = "addHandler";

    /**
     * Operation code for deleting a handler.
     */
    private static final String DEL_HANDLER = "delHandler";

    /**
     * Operation code for deleting a cross-cooperation handler.
     */
    private static final String DEL_HANDLER_CROSS = "delHandlerCross";

    /**
     * Collection of FlowRuMsgMergeEnum values representing evaluation-type messages.
     *
     * <p>This HashSet contains all flow message enumeration values that are related to
     * evaluation workflows, including both single and multiple assignment variants
     * for various evaluation scenarios (start, urgent, return, copy, collaboration).</p>
     */
    private static final HashSet<FlowRuMsgMergeEnum> evalMsgs;

    /**
     * Collection of FlowRuMsgMergeEnum values representing formulation-type messages.
     *
     * <p>This HashSet contains all flow message enumeration values that are related to
     * formulation workflows, including both single and multiple assignment variants
     * for various formulation scenarios (start, urgent, return, copy, collaboration).</p>
     */
    private static final HashSet<FlowRuMsgMergeEnum> formulateMsgs;

    /**
     * Collection of FlowRuMsgMergeEnum values representing return messages.
     *
     * <p>This HashSet contains the flow message enumeration values that are related to
     * return scenarios in various workflows, including formulation return, evaluation
     * return, interview return, and calibration return.</p>
     */
    private static final HashSet<FlowRuMsgMergeEnum> rollBackCopyMsgs;

    /**
     * Node types of the indicator workflow that flow out.
     */
    private static final HashSet<Long> indicatorWorkflowFlowOutNodeType;

    /**
     * Start message configurations (single and multiple variants) keyed by code:
     * "1" formulation, "2" evaluation, "3" interview.
     */
    private static final Map<String, FlowMsgMergeEnumBO> flowMsgEnumBoMap;

    static {
        // Each set is built once from a fixed list of enum constants and is only read afterwards,
        // so membership tests need no locking.
        evalMsgs = new HashSet<>(Arrays.asList(FlowRuMsgMergeEnum.START_EVALUATE_MUL,
                FlowRuMsgMergeEnum.START_EVALUATE_SIN, FlowRuMsgMergeEnum.URG_EVALUATE_MUL,
                FlowRuMsgMergeEnum.URG_EVALUATE_SIN, FlowRuMsgMergeEnum.RETURN_EVALUATE_MUL,
                FlowRuMsgMergeEnum.RETURN_EVALUATE_SIN, FlowRuMsgMergeEnum.COPY_EVALUATE_MUL,
                FlowRuMsgMergeEnum.COPY_EVALUATE_SIN, FlowRuMsgMergeEnum.PBS_EVALUATION_COOP_MUL,
                FlowRuMsgMergeEnum.PBS_EVALUATION_COOP));
        formulateMsgs = new HashSet<>(Arrays.asList(FlowRuMsgMergeEnum.START_FORMULATE_MUL,
                FlowRuMsgMergeEnum.START_FORMULATE_SIN, FlowRuMsgMergeEnum.URG_FORMULATE_MUL,
                FlowRuMsgMergeEnum.URG_FORMULATE_SIN, FlowRuMsgMergeEnum.RETURN_FORMULATE_MUL,
                FlowRuMsgMergeEnum.RETURN_FORMULATE_SIN, FlowRuMsgMergeEnum.COPY_FORMULATE_MUL,
                FlowRuMsgMergeEnum.COPY_FORMULATE_SIN, FlowRuMsgMergeEnum.EPA_INDICATORFORMULATE_COOP,
                FlowRuMsgMergeEnum.EPA_INDICATORFORMULATE_COOP_MUL));
        // Holds only the return variants, so a message counts as a return by set membership, not
        // by its name.
        rollBackCopyMsgs = new HashSet<>(Arrays.asList(FlowRuMsgMergeEnum.RETURN_FORMULATE_MUL,
                FlowRuMsgMergeEnum.RETURN_FORMULATE_SIN, FlowRuMsgMergeEnum.RETURN_EVALUATE_MUL,
                FlowRuMsgMergeEnum.RETURN_EVALUATE_SIN, FlowRuMsgMergeEnum.RETURN_INTERVIEW_MUL,
                FlowRuMsgMergeEnum.RETURN_INTERVIEW_SIN, FlowRuMsgMergeEnum.RETURN_CALIBRATION_SIN));
        // Both node-type constants are boxed into one Long array before wrapping, so the set holds
        // Long values and lookups must use Long keys.
        indicatorWorkflowFlowOutNodeType = new HashSet<>(Arrays.asList(new Long[]{NodeTypeConstants.INDICATOR_FORMULATE,
                NodeTypeConstants.INDICATOR_CONFIRM}));
        // Keys are string codes, so a lookup with a numeric code finds nothing; each value pairs
        // the single-handler constant with the multiple-handler one.
        flowMsgEnumBoMap = new HashMap<>();
        flowMsgEnumBoMap.put("1",
                new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_FORMULATE_SIN, FlowRuMsgMergeEnum.START_FORMULATE_MUL));
        flowMsgEnumBoMap.put("2",
                new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_EVALUATE_SIN, FlowRuMsgMergeEnum.START_EVALUATE_MUL));
        flowMsgEnumBoMap.put("3",
                new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_INTERVIEW_SIN, FlowRuMsgMergeEnum.START_INTERVIEW_MUL));
    }


    /**
     * All this does is look the bean up in ServiceFactory, so callers can call
     * ServiceFactory.getService with this class directly.
     */
    @Deprecated
    public static FlowHandlerBatchDomainService getInstance() {
        return ServiceFactory.getService(FlowHandlerBatchDomainService.class);
    }

      /**
       * Adds cross-task handlers after the process has already started.
       *
       * <p>Builds the handler tasks per role, adds the missing indicator entries to them,
       * assembles task, node and process status, saves everything in one transaction,
       * then sends messages and runs the process.</p>
       *
       * @param dtos List of assignment parameters containing handler information
       * @return List of assignment result value objects
       */
      public List<AssignHandlerVO> addHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> dtos) {
          // The services are created per call, so nothing they hold carries over between batches.
          IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
          FlowRuTaskIndEntryService flowRuTaskIndEntryService = new FlowRuTaskIndEntryService();
          FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
          // The helpers below append their per-task results to this list, which becomes the return
          // value.
          List<AssignHandlerVO> errorInfos = new ArrayList<>();
          //handler dto param
          Set<Long> roleIds = dtos.stream().map(e1 -> e1.getRoleId()).collect(Collectors.toSet());
          // The sets remove duplicates, so several dtos for the same evaluation object or workflow
          // type lead to one query key each.
          Set<Long> actevaObjs = dtos.stream().map(e1 -> e1.getActevaObj()).collect(Collectors.toSet());
          Set<String> workflowType = dtos.stream().map(e1 -> e1.getWorkFlowType()).collect(Collectors.toSet());
          //assessment subject indicators
          Map<Long, Map<Long, Long>> evaObjIndMap = iepaActevalobjService.queryIndicatorByObjIds(actevaObjs.stream().collect(Collectors.toList()));

          //handler dto map
          Map<Long, List<AssignHandlerParamDTO>> roleDtoMap = dtos.stream().collect(Collectors.groupingBy(k -> k.getRoleId(), Collectors.toList()));
          // Roles are loaded once for all distinct role ids; Collectors.toMap on the next line
          // throws if two rows share an id.
          DynamicObject[] roles = queryRolesByIds(roleIds.stream().collect(Collectors.toList()));
          Map<Long, DynamicObject> roleIdMap = Arrays.stream(roles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
          //all tasks of roles
          String properties = "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole_id, handler,entryentity, entryentity.indicatorid, entryentity.arearegid, activity, flowruproc.workflowtype,hosttask.id";
          // Only tasks with iscotask false are loaded, so co tasks never take part in the handler
          // matching below.
          QFilter taskFilter = new QFilter("flowrurole_id", "in", roleIds);
          taskFilter.and("iscotask", "=", Boolean.FALSE);
          // The property list includes the entryentity subentries, which is why rows can be
          // appended to them later and saved with the task.
          DynamicObject[] tasks = flowRuTaskEntityService.query(properties, taskFilter.toArray());
          List<Long> taskIds = Arrays.stream(tasks).map(e1 -> e1.getLong("id")).collect(Collectors.toList());
          // Indicator entries come from a separate query over the same task ids, so they reflect
          // stored rows rather than the in-memory subentries.
          DynamicObject[] indTasks = flowRuTaskIndEntryService.queryRuTaskIndEntrysByTaskIds(taskIds);

          // Entries are grouped by indicator across all role tasks; for example, if indicator 5 is
          // on tasks 10 and 11, the map holds 5 → [entry of 10, entry of 11].
          Map<Long, List<DynamicObject>> indIdTasksMap = Arrays.stream(indTasks).collect(Collectors.groupingBy(k -> k.getLong("indicator"), Collectors.toList()));
          // Tasks are grouped per role. assembleStatus later needs this map to judge each role
          // against all of its tasks, not just the new ones.
          Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(tasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.toList()));

          // The first loaded task supplies the activity and workflow type for the whole batch;
          // when no task is found, both fall back to defaults.
          Long activityId = Arrays.stream(tasks).map(task -> task.getLong("activity")).findFirst().orElse(0L);
          String workflowtype = Arrays.stream(tasks).map(task -> task.getString("flowruproc.workflowtype")).findFirst().orElse("");

          // Both lookups are computed once and shared by getAddHandlerCrossTasks and
          // assembleStatus.
          Map<Long, DynamicObject> roleActevalObjOp = getActevalObjByPks(actevaObjs);
          Map<Long, String> roleDefOp = getRoleDefOp(Arrays.asList(roles));

          //new handler task
          List<CrossTaskHandleVo> handleCrossTasks = getAddHandlerCrossTasks(roleDtoMap, roleIdAllTaskMap, indIdTasksMap, roleIdMap, roleActevalObjOp, roleDefOp, errorInfos);
          //set  new handler indicator book
          handleCrossTasks.stream().forEach(crossTask -> {
              // Indicator rows are appended only to tasks that are new (id 0) or not in pending
              // status. An existing pending task keeps its entries untouched.
              if (crossTask.getTask().getLong("id") == 0 || !HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), crossTask.getTask().getString("taskstatus"))) {
                  // Rows added here live only in memory until the task save inside the transaction
                  // persists them.
                  DynamicObjectCollection taskIndCollection = crossTask.getTask().getDynamicObjectCollection("entryentity");
                  crossTask.getNeedAddIndSet().stream().forEach(indicator -> {
                      // The area registration is read by evaluation object, then by indicator; for
                      // example, object 7 with {5 → 900} and indicator 5 give a row with
                      // indicatorid 5 and arearegid 900.
                      Long areaRegId = evaObjIndMap.get(crossTask.getEvalObj()).get(indicator);
                      DynamicObject taskIndDy = taskIndCollection.addNew();
                      taskIndDy.set("indicatorid", indicator);
                      taskIndDy.set("arearegid", areaRegId);
                  });
              }
          });

          //query handler cooperator
          List<Long> handlerIds = dtos.stream().flatMap(dto -> dto.getHandlerIds().stream()).collect(Collectors.toList());
          // The activity and workflow type passed here are the first-task values taken above.
          iepaActevalobjService.getCooperator(activityId, handlerIds, workflowtype);
          List<DynamicObject> handlerTask = handleCrossTasks.stream().map(e1 -> e1.getTask()).collect(Collectors.toList());
          // Only roles that actually received a handler task go on to status assembly and saving.
          Set<Long> handRoleIds = handlerTask.stream().map(e1 -> e1.getLong("flowrurole_id")).collect(Collectors.toSet());

          //select correlative data
          DynamicObject[] handRoles = Arrays.stream(roles).filter(e1 -> handRoleIds.contains(e1.getLong("id"))).toArray(DynamicObject[]::new);
          // Both lists start empty and are filled by assembleStatus with the nodes and processes
          // whose status it changed.
          List<DynamicObject> handleNodes = new ArrayList<>();
          List<DynamicObject> handleProcs = new ArrayList<>();
          // The ADD_HANDLER code selects the add branch. The per-task dto map and the handler
          // names are passed as null because this path does not use them.
          assembleStatus(handlerTask.stream().toArray(DynamicObject[]::new), roleIdAllTaskMap, handRoles, handleNodes, handleProcs, null, roleActevalObjOp, roleDefOp, ADD_HANDLER, null, workflowType, errorInfos);

          FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
          // The flag is set on the role objects in memory and is persisted by the role update
          // inside the transaction.
          flowRuRoleEntityService.setRoleIsSetHander(handRoles);
          //update task modifier
          flowRuTaskEntityService.setTaskModifyStatus(handlerTask.stream().toArray(DynamicObject[]::new));
          // Every save and update until close runs in one transaction, so either all of them
          // commit or all are rolled back.
          TXHandle required = TX.required();
          try {
              //update task status
              DynamicObject[] updateTask = handlerTask.stream().filter(e1 -> 0 != (e1.getLong("id"))).toArray(DynamicObject[]::new);
              flowRuTaskEntityService.save(updateTask);
              //add new task status
              DynamicObject[] addTask = handlerTask.stream().filter(e1 -> 0 == (e1.getLong("id"))).toArray(DynamicObject[]::new);
              flowRuTaskEntityService.save(addTask);
              //update role status
              flowRuRoleEntityService.update(handRoles);
              //update node status
              FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
              // Only the nodes that assembleStatus collected are written, not every node of the
              // process.
              flowRuNodeEntityService.update(handleNodes.stream().toArray(DynamicObject[]::new));
              //update process status
              FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
              flowRuProcEntityService.update(handleProcs.stream().toArray(DynamicObject[]::new));
          } catch (Exception e) {
              // The exception is logged and rollback is marked, but it is not rethrown, so
              // messaging and process running below still run.
              LOG.error("addHandlerAfterStartProcess 1 fail:", e);
              required.markRollback();
          } finally {
              // Closing in finally ends the transaction handle on every path, and a marked
              // rollback takes effect at this point.
              required.close();
          }
          //sent msg
          sendMessageAfterHandler(handlerTask, handleProcs);
          //run Process
          runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(handRoles).collect(Collectors.toList()));
          // The list holds whatever results the helper calls appended, both failures and
          // successes.
          return errorInfos;
      }

      /**
       * Removes handler indicators from cross-cooperation tasks after the process has started.
       * Each dto names one task and one indicator, status is assembled in the DEL_HANDLER_CROSS
       * mode, and only tasks reported as successful get their indicator entries deleted, together
       * with their co and cooperation tasks.
       */
      public List<AssignHandlerVO> deleteHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> dtos) {
          List<AssignHandlerVO> errorInfos = new ArrayList<>();
          //分组集合
          Map<Long, List<AssignHandlerParamDTO>> handlerParamDTOMap = dtos.stream().collect(Collectors.groupingBy(k -> k.getTaskId(), Collectors.toList()));
          Set<Long> taskIds = dtos.stream().map(e1 -> e1.getTaskId()).collect(Collectors.toSet());
          // Indicator ids are made distinct through a set before being turned into a list, so in
          // the example above the list is [1, 2].
          List<Long> indicators = dtos.stream().map(e1 -> e1.getIndicatorId()).collect(Collectors.toSet()).stream().collect(Collectors.toList());
          Set<String> workflowType = dtos.stream().map(e1 -> e1.getWorkFlowType()).collect(Collectors.toSet());
          IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
          Map<Long, DynamicObject> indicatorMap = iepaActevalobjService.queryObjIndicatorAreaEntry(indicators, indicators);
          FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
          // Tasks are loaded by the distinct task ids, and their roles are derived from them
          // rather than taken from the dtos.
          DynamicObject[] handleTasks = flowRuTaskEntityService.queryTasksByIds(taskIds.stream().collect(Collectors.toList()));
          Set<Long> handRoleIds = Arrays.stream(handleTasks).map(e1 -> e1.getLong("flowrurole_id")).collect(Collectors.toSet());
          //select correlative date

          FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
          DynamicObject[] roles = flowRuRoleEntityService.queryByRuRoleIds(handRoleIds.stream().collect(Collectors.toList()));
          List<DynamicObject> handleNodes = new ArrayList<>();
          List<DynamicObject> handleProcs = new ArrayList<>();
          // Evaluation objects come from the dtos and role definitions from the loaded roles; both
          // are passed into assembleStatus.
          Map<Long, DynamicObject> roleActevalObjOp = getActevalObjByPks(dtos.stream().map(e1 -> e1.getActevaObj()).collect(Collectors.toSet()));
          Map<Long, String> roleDefOp = getRoleDefOp(Arrays.asList(roles));

          // Handler names are fetched once for all distinct handler ids of the tasks being
          // changed.
          Map<Long, Map<String, String>> taskHandlerNames = getTaskHandlerNames(
                  Arrays.stream(handleTasks).map(e1 -> e1.getLong("handler_id")).collect(Collectors.toSet()));
          // Loads all original specified tasks of the affected roles, so each role can be judged
          // against its full task set.
          DynamicObject[] roleTasks = flowRuTaskEntityService.queryOriginalSpecifyTaskByRoleIds(handRoleIds.stream().collect(Collectors.toList()));
          FlowRuTaskIndEntryService flowRuTaskIndEntryService = new FlowRuTaskIndEntryService();
          flowRuTaskIndEntryService.queryRuTaskIndEntrysByTaskIds(Arrays.stream(roleTasks).filter(e1 -> !HRStringUtils.equals(e1.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode())).collect(Collectors.toList()).stream().map(k -> k.getLong("id")).collect(Collectors.toList()));
          // Indicator entries of every role task are loaded here and grouped in three ways below.
          DynamicObject[] indAllTasks = flowRuTaskIndEntryService.queryRuTaskIndEntrysByTaskIds(Arrays.stream(roleTasks).map(k -> k.getLong("id")).collect(Collectors.toList()));

          // group indicator entries by role and by task
          Map<Long, List<DynamicObject>> roleIdIndTasksMap = Arrays.stream(indAllTasks).collect(Collectors.groupingBy(e1 -> e1.getLong("rutask.flowrurole.id"), Collectors.toList()));
          // Builds role → indicator → entries, which tells for each role which tasks still carry a
          // given indicator; the outer map is sized to the role count.
          Map<Long, Map<Long, List<DynamicObject>>> roleIdIndicatorIndTaskMap = new HashMap<>(roleIdIndTasksMap.size());
          roleIdIndTasksMap.forEach((K, V) -> {
              roleIdIndicatorIndTaskMap.put(K, V.stream().collect(Collectors.groupingBy(k -> k.getLong("indicator"), Collectors.toList())));
          });
          // The same entries are also grouped per task id, so each task's own indicators can be
          // checked.
          Map<Long, List<DynamicObject>> taskIdIndicatorMap = Arrays.stream(indAllTasks).collect(Collectors.groupingBy(k -> k.getLong("rutask_id"), Collectors.toList()));
          Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(roleTasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole.id"), Collectors.toList()));
          // This overload takes the per-task dto map and the entry groupings, and
          // DEL_HANDLER_CROSS selects the cross-delete branch.
          assembleStatus(handleTasks, indicatorMap, roleIdAllTaskMap, roles, handleNodes, handleProcs, handlerParamDTOMap, taskIdIndicatorMap, roleIdIndicatorIndTaskMap, roleActevalObjOp, roleDefOp, DEL_HANDLER_CROSS, taskHandlerNames, workflowType, errorInfos);
          // Only tasks whose result was reported as successful go on to have their indicator
          // entries deleted.
          Set<Long> handleTaskIds = errorInfos.stream().filter(e1 -> e1.isSucess()).collect(Collectors.toList()).stream().map(e1 -> e1.getTaskId()).collect(Collectors.toSet());
          Map<Long, List<Long>> handleTaskIndEntryMap = new HashMap<>(16);
          // For each successful task, the indicators requested for it are collected; using the
          // earlier example, a successful task 10 maps to [1, 2].
          handlerParamDTOMap.forEach((K, V) -> {
              if (handleTaskIds.contains(K)) {
                  handleTaskIndEntryMap.put(K, V.stream().map(e1 -> e1.getIndicatorId()).collect(Collectors.toList()));
              }
          });
          //update task modifier
          flowRuTaskEntityService.setTaskModifyStatus(handleTasks);

          // This status check runs after assembleStatus, so it sees the status set in memory and
          // not the stored one.
          List<Long> hostTaskIds = Arrays.stream(handleTasks)
                  .filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode()))
                  .map(task -> task.getLong("id"))
                  .collect(Collectors.toList());

          DynamicObject[] coTasks = flowRuTaskEntityService.queryCoTasksByIds(hostTaskIds);

          //expire co tasks of expired host tasks
          WorkflowUtils.updateTaskStatus(coTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());

          // Each co task inherits its host's indicator list. For example, co task 20 of host 10
          // adds 20 → [1, 2], so its entries are deleted in the same loop as the host's.
          Arrays.stream(coTasks).forEach(task -> {
              long hostTaskId = task.getLong("hosttask.id");
              List<Long> hostTaskIndicatorIds = handleTaskIndEntryMap.get(hostTaskId);
              handleTaskIndEntryMap.put(task.getLong("id"), hostTaskIndicatorIds);
          });

          // All saves, deletions, updates and the creation of process info below share one
          // transaction.
          TXHandle required = TX.required();
          try {
              // The handled tasks and their expired co tasks are saved before any indicator
              // entries are removed.
              flowRuTaskEntityService.save(handleTasks);
              flowRuTaskEntityService.save(coTasks);

              //delete removed indicator entries
              handleTaskIndEntryMap.forEach((k, v) -> flowRuTaskIndEntryService.deleteRuTaskIndEntryByTaskAndIndicator(k, v));

              // The keys now include the co task ids, so cooperation tasks of both hosts and co
              // tasks are loaded. Each one loses the indicators listed for its host.
              if(!CollectionUtils.isEmpty(handleTaskIndEntryMap.keySet())){
                  List<Long> mainTaskIdList = new ArrayList<>(handleTaskIndEntryMap.keySet());
                  DynamicObject[] coopTaskDyns = flowRuTaskEntityService.loadCoopTasksByMainTaskIds(mainTaskIdList);
                  for(DynamicObject coopTask : coopTaskDyns){
                      flowRuTaskIndEntryService.deleteCrossCoopTaskIndicator(coopTask.getLong("id"),handleTaskIndEntryMap.get(coopTask.getLong("hosttask.id")));
                  }
              }

              // The inner catch logs a failed evaluation-record update and stops the exception
              // from reaching the outer catch, so that failure alone does not mark rollback.
              try {
                  IEPAActEvalRecordService iepaActEvalRecordService = new EPAActEvalRecordServiceImpl();
                  iepaActEvalRecordService.updateEvalRecordForAdjustEvalPer(handleTaskIndEntryMap);
              } catch (Exception e) {
                  OpmcLogUtils.error("deleteHandlerCrossAfterStartProcess-updateEvalRecordForAdjustEvalPer", e);
              }

              // Roles are written after the entry deletions, carrying the status that
              // assembleStatus set on them.
              flowRuRoleEntityService.update(roles);
              //update node and process status
              FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
              FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
              flowRuNodeEntityService.update(handleNodes.stream().toArray(DynamicObject[]::new));
              // The same transaction persists the node and process status collected by
              // assembleStatus.
              flowRuProcEntityService.update(handleProcs.stream().toArray(DynamicObject[]::new));

              // create process info
              List<Long> procIdList = handleProcs.stream().map(e1 -> e1.getLong("id")).collect(Collectors.toList());
              // Process info is created only for the processes that assembleStatus collected.
              new ProcessInfoDomainService().createProcessInfo(procIdList);
          } catch (Exception e) {
              // As in the add path, the error is logged and rollback is marked without rethrowing,
              // so the process still runs afterwards.
              LOG.error("deleteHandlerAfterStartProcess 1 fail:", e);
              required.markRollback();
          } finally {
              // Closing in finally ends the transaction on every path.
              required.close();
          }

          //run process
          runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(roles).collect(Collectors.toList()));

      // The returned list carries both the successful and the failed results from assembleStatus.
      return errorInfos;

      }

    /*
     * Assigns handlers to cross-assessment workflow tasks in a batch, after the process has started.
     * It loads the requested tasks, their roles and every non-co task of those roles, then passes them
     * to getModifyHandlerCrossTasks, which returns the tasks to handle. It adds missing
     * indicator entries to those tasks, sets their statuses and saves tasks, roles, nodes and
     * processes in one transaction. Afterwards it deletes old assignments, records a success entry for
     * each request without an error, sends messages and advances the process.
     *
     * Reuses the role lookup of FlowHandlerDomainService and the status, messaging and deletion
     * helpers of this class, and adds the batch entry point on top of them.
     */

    /**
     * Returns one list that holds the error entries written by the helpers plus a success entry
     * for every dto whose id has no error entry, so the caller gets an outcome per request id.
     */
    public List<AssignHandlerVO> modifyHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> dtos){

        IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();

        List<AssignHandlerVO> errorInfos = new ArrayList<>();
        //指标|角色
        Set<Long> taskIds = dtos.stream().map(e -> e.getTaskId()).collect(Collectors.toSet());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Task ids are first collected into a set, so several dtos that name the same task query
        // it only once.
        DynamicObject[] handleTasks = flowRuTaskEntityService.queryOriginalTasksByIds(taskIds.stream().collect(Collectors.toList()));
        //taskId map
        Map<Long, DynamicObject> taskIdMap = Arrays.stream(handleTasks).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        Set<Long> handRoleIds = Arrays.stream(handleTasks).map(e -> e.getLong("flowrurole.id")).collect(Collectors.toSet());

        //被考核对象
        Set<Long> actevaObjs = dtos.stream().map(e -> e.getActevaObj()).collect(Collectors.toSet());
        Set<String> workflowType = dtos.stream().map(e -> e.getWorkFlowType()).collect(Collectors.toSet());
        List<Long> indicators = dtos.stream().map(e -> e.getIndicatorId()).collect(Collectors.toSet()).stream().collect(Collectors.toList());

        //关联的指标和核算维度 key:被考核对象
        Map<Long, Map<Long, Long>> evaObjIndMap = iepaActevalobjService.queryIndicatorByObjIds(actevaObjs.stream().collect(Collectors.toList()));

        // Several dtos can point at the same task, for example one per indicator, so they are
        // grouped and the task is handled once with all of its indicators.
        Map<Long, List<AssignHandlerParamDTO>> taskDtoMap = dtos.stream().collect(Collectors.groupingBy(k -> k.getTaskId(), Collectors.toList()));

        //角色DO查询
        DynamicObject[] roles = queryRolesByIds(handRoleIds.stream().collect(Collectors.toList()));
        Map<Long, DynamicObject> roleIdMap = Arrays.stream(roles).collect(Collectors.toMap(k->k.getLong("id"), v->v));


        //查询所有角色的任务节点任务
        String properties = "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole_id, handler,entryentity, entryentity.indicatorid, entryentity.arearegid, activity, flowruproc.workflowtype,hosttask.id";
        QFilter taskFilter = new QFilter("flowrurole_id", "in", handRoleIds);
        taskFilter.and("iscotask", "=", Boolean.FALSE);
        // Loads every non-co task of the involved roles, not only the requested ones, so the
        // helpers can find an existing task for a role before they create a new one.
        DynamicObject[] tasks = flowRuTaskEntityService.query(properties,  taskFilter.toArray());

        FlowRuTaskIndEntryService flowRuTaskIndEntryService = new FlowRuTaskIndEntryService();
        // The indicator entries of those tasks are grouped by indicator id, which lets the helpers
        // see which tasks already cover a given indicator.
        DynamicObject[] indTasks = flowRuTaskIndEntryService.queryRuTaskIndEntrysByTaskIds(Arrays.stream(tasks).map(e -> e.getLong("id")).collect(Collectors.toList()));
        //根据指标聚合任务
        Map<Long, List<DynamicObject>> indIdTasksMap = Arrays.stream(indTasks).collect(Collectors.groupingBy(k -> k.getLong("indicator"), Collectors.toList()));

        //角色聚合任务
        Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(tasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.toList()));

        //查询当前节点接口
        Long activityId = Arrays.stream(tasks).map(task -> task.getLong("activity")).findFirst().orElse(0L);
        String workflowtype = Arrays.stream(tasks).map(task -> task.getString("flowruproc.workflowtype")).findFirst().orElse("");

        Map<Long, DynamicObject>  roleActevalObjOp = getActevalObjByPks(actevaObjs);
        Map<Long, String> roleDefOp = getRoleDefOp(Arrays.asList(roles));

        List<CrossTaskHandleVo> handleCrossTasks = getModifyHandlerCrossTasks(
                dtos,
                taskDtoMap,
                roleIdAllTaskMap,
                taskIdMap,
                indIdTasksMap,
                roleIdMap,
                roleActevalObjOp,
                roleDefOp,
                errorInfos);

        //增加自动分解指标
        handleCrossTasks.stream().forEach(crossTask -> {
            // Entries are added only to unsaved tasks (id 0) and to tasks that are not pending; an
            // existing pending task keeps its indicator entries unchanged.
            if(crossTask.getTask().getLong("id") == 0L ||
                    !HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), crossTask.getTask().getString("taskstatus")) ) {
                DynamicObjectCollection taskIndCollection = crossTask.getTask().getDynamicObjectCollection("entryentity");
                crossTask.getNeedAddIndSet().stream().forEach(indicator -> {
                    //找到核算维度
                    Long areaRegId = evaObjIndMap.get(crossTask.getEvalObj()).get(indicator);

                    DynamicObject taskIndDy = taskIndCollection.addNew();
                    taskIndDy.set("indicatorid", indicator);
                    taskIndDy.set("arearegid", areaRegId);
                });
            }
        });

        List<Long> handlerIds = dtos.stream().flatMap(dto -> dto.getHandlerIds().stream()).collect(Collectors.toList());

        iepaActevalobjService.getCooperator(activityId, handlerIds, workflowtype);
        List<DynamicObject> handlerTask = handleCrossTasks.stream().map(e -> e.getTask()).collect(Collectors.toList());


        Set<Long> handleRoleIds = handlerTask.stream().map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
        // Only the roles that own a task in the handled list go on to status assembly, the role
        // flag and the role update.
        DynamicObject[] handRoles = Arrays.stream(roles).filter(e -> handleRoleIds.contains(e.getLong("id"))).toArray(DynamicObject[]::new);

        // Both lists are filled by assembleStatus and later feed the save, the messages and
        // runProcessAfterHandler.
        List<DynamicObject> handleNodes = new ArrayList<>();
        List<DynamicObject> handleProcs = new ArrayList<>();

        //设置状态
        assembleStatus(handlerTask.stream().toArray(DynamicObject[]::new),
                roleIdAllTaskMap,
                handRoles,
                handleNodes,
                handleProcs,
                null,
                roleActevalObjOp,
                roleDefOp,
                "addHandler",
                null,
                workflowType,
                errorInfos);

        //更新是否配任务
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        // This changes the role objects in memory only; the change is written by the role update
        // inside the transaction below.
        flowRuRoleEntityService.setRoleIsSetHander(handRoles);

        //修改任务的末次更新时间
        flowRuTaskEntityService.setTaskModifyStatus(handlerTask.stream().toArray(DynamicObject[]::new));

        //保存数据
        TXHandle required = TX.required();
        // If any save fails, the exception is logged, the whole transaction is rolled back and the
        // exception is rethrown, so no request is reported as successful.
        try {
            // Tasks that already exist (non-zero id) and new tasks (id 0) are split so each group
            // is saved in its own call.
            DynamicObject[] updateTask = handlerTask.stream().filter(e -> 0L != e.getLong("id")).toArray(DynamicObject[]::new);
            flowRuTaskEntityService.save(updateTask);

            DynamicObject[] addTask = handlerTask.stream().filter(e -> 0L == e.getLong("id")).toArray(DynamicObject[]::new);
            flowRuTaskEntityService.save(addTask);

            flowRuRoleEntityService.update(handRoles);

            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            flowRuNodeEntityService.update(handleNodes.stream().toArray(DynamicObject[]::new));
            flowRuProcEntityService.update(handleProcs.stream().toArray(DynamicObject[]::new));
        } catch (Exception e){
            LOG.error("addHandlerAfterStartProcess 1 fail:", e);
            required.markRollback();
            throw e;
        } finally {
            required.close();
        }

        // Deletion runs after the transaction has closed, so it is neither covered by that
        // transaction nor undone by its rollback.
        deleteHandlerCrossAfterStartProcess(dtos);

        //增加未输入错误角色信息的交叉考核 记录成功进返回结果中
        Set<Long> hasErrorInfoSet = errorInfos.stream().map(e -> e.getId()).collect(Collectors.toSet());
        dtos.stream().forEach(dto -> {
            if(!hasErrorInfoSet.contains(dto.getId())){
                AssignHandlerVO retVo = new AssignHandlerVO();
                retVo.setId(dto.getId());
                retVo.setIndicatorId(dto.getIndicatorId());
                retVo.setErrorMessage("");
                retVo.setTaskId(dto.getTaskId());
                retVo.setSucess(Boolean.TRUE);
                retVo.setRoleId(dto.getRoleId());
                errorInfos.add(retVo);
            }
        });

        //发送消息
        sendMessageAfterHandler(handlerTask, handleProcs);

        //执行流程
        runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(handRoles).collect(Collectors.toList()));

        return errorInfos;
    }

    /**
     * 获取所有需要过期的考核任务
     */
    private Set<Long> getNeedExpriedTaskSet(List<DynamicObject> tasks, Map<Long, List<AssignHandlerParamDTO>> handlerParamDTOMap, Map<Long, List<DynamicObject>> taskIdIndicatorMap){
        // Marks a task as expired when every indicator it holds is among the indicators requested
        // for it. For example, a task with {1,2} and requests {1,2,3} leaves an empty set and
        // expires, while a task with {1,4} keeps {4} and stays.
        Set<Long> expriedTaskIdSet = new HashSet<>();
        for (DynamicObject task : tasks){
            List<DynamicObject> taskIndEntry = taskIdIndicatorMap.get(task.getLong("id"));
            // A task with no indicator entries at all is skipped, but one whose entry list is
            // present and empty ends with an empty set and counts as expired.
            if(taskIndEntry != null) {
                //当前任务中含有的指标
                Set<Long> taskHasIndicator = taskIndEntry.stream().map(e -> e.getLong("indicator")).collect(Collectors.toSet());
                //需要留下的任务指标
                List<AssignHandlerParamDTO> dtos = handlerParamDTOMap.get(task.getLong("id"));
                // Every task that has indicator entries must have a dto group in
                // handlerParamDTOMap, otherwise this stream call throws NullPointerException.
                Set<Long> taskDtoIndicator = dtos.stream().map(e -> e.getIndicatorId()).collect(Collectors.toSet());
                //计算是否有需要删除的无效指标关联
                taskHasIndicator.removeAll(taskDtoIndicator);
                if(taskHasIndicator.size() == 0){
                    expriedTaskIdSet.add(task.getLong("id"));
                }
            }
        }
        return expriedTaskIdSet;
    }

    /*
     * Adds handlers to workflow roles after a process has started, and checks and rebuilds run-time
     * statuses when handlers are removed across nodes. addHandlerAfterStartProcess loads the roles'
     * non-co tasks and adds the EPA cooperators to the handler list. It then builds the tasks to add
     * or change and hands them to status assembly, which fills the node and process lists. Tasks,
     * roles, nodes and processes are saved in one transaction, and sendMessageAfterHandler and
     * runProcessAfterHandler run after it closes. The private assembleStatus walks process, node,
     * role, task and DTO in that nesting, adding one result per DTO to the shared errorInfos list.
     */

    /**
     * Caller-owned output lists are handleNodes, handleProcs and errorInfos; the method only
     * appends to them. Per-task work happens only when operation is delHandlerCross; for any other
     * operation the task loop does nothing, yet node and process statuses are still assembled.
     * handlerParamDTOMap is keyed by task id, and roleIdIndicatorIndTaskMap maps a role id to
     * indicator id to that indicator's task records.
     */
    private void assembleStatus(DynamicObject[] handlerTasks, Map<Long, DynamicObject> indicatorMap,
                                Map<Long, List<DynamicObject>> roleIdAllTaskMap, DynamicObject[] roles,
                                List<DynamicObject> handleNodes, List<DynamicObject> handleProcs,
                                Map<Long, List<AssignHandlerParamDTO>> handlerParamDTOMap,
                                Map<Long, List<DynamicObject>> taskIdIndicatorMap,
                                Map<Long, Map<Long, List<DynamicObject>>> roleIdIndicatorIndTaskMap,
                                Map<Long, DynamicObject> roleActevalObjOp,
                                Map<Long, String> roleDefOp, String operation,
                                Map<Long, Map<String, String>> taskHandlerNames, Set<String> workflowType,
                                List<AssignHandlerVO> errorInfos) {
        // Groups the handled tasks by role so each role met in the node walk can fetch only its
        // own tasks.
        Map<Long, List<DynamicObject>> roleIdHandleTaskMap = Arrays.stream(handlerTasks).
                collect(Collectors.groupingBy(k1 -> k1.getLong("flowrurole_id"), Collectors.toList()));
        // Groups the handled roles by node; this grouping limits the node walk to roles that have
        // handled tasks.
        Map<Long, List<DynamicObject>> nodeIdRoleMap = Arrays.stream(roles).
                collect(Collectors.groupingBy(r1 -> r1.getLong("flowrunode_id"), Collectors.toList()));

        // One entry per role, so a node holding several handled roles appears here several times.
        List<Long> nodeIds = Arrays.stream(roles).
                map(role -> role.getLong("flowrunode_id")).collect(Collectors.toList());

        // Built once for all roles and passed unchanged to every assembleRoleTaskStatus call
        // below.
        Map<Long, Boolean> manualopMap = getManualOpMapByRoles(Arrays.stream(roles).collect(Collectors.toList()));

        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        // Only nodes that own a handled role are loaded here; grouping them by process gives the
        // subset of nodes that the process loop visits.
        DynamicObject[] nodes = flowRuNodeEntityService.queryByRuNodeIds(nodeIds);
        Map<Long, List<DynamicObject>> handleProcNodesMap = Arrays.stream(nodes).
                collect(Collectors.groupingBy(r1 -> r1.getLong("flowruproc_id"), Collectors.toList()));

        // 跨节点取到关联节点下所有的角色
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        // Loads every role of those nodes, not just the handled ones, because node status and the
        // role-task status step look at sibling roles too.
        DynamicObject[] nodeRoles = flowRuRoleEntityService.queryRolesByNodeIds(
                nodeIds.stream().toArray(Long[]::new));
        Map<Long, List<DynamicObject>> nodeRoleMap = Arrays.stream(nodeRoles).
                collect(Collectors.groupingBy(k -> k.getLong("flowrunode_id"), Collectors.toList()));

        // Process ids come from the loaded nodes, so every process visited below has at least one
        // entry in handleProcNodesMap.
        List<Long> procIds = Arrays.stream(nodes).map(node -> node.getLong("flowruproc_id")).collect(Collectors.toList());
        DynamicObject[] procs = flowRuProcEntityService.queryProcByPkIds(procIds);
        // All nodes of each process, including untouched ones, are needed so that process status
        // can be assembled from the full node set.
        DynamicObject[] procNodes = flowRuNodeEntityService.queryAllNodeByProcIds(procIds.stream().toArray(Long[]::new));
        Map<Long, List<DynamicObject>> procNodesMap = Arrays.stream(procNodes).
                collect(Collectors.groupingBy(k -> k.getLong("flowruproc_id"), Collectors.toList()));

        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        // Walks process, then node, then role. Node status is assembled only after all roles of
        // that node are done, and process status only after all its nodes, so each level sees its
        // children's updated state.
        Arrays.stream(procs).forEach(proc -> {
            String workFlowType = proc.getString("workflowtype");
            List<DynamicObject> currProcHandleNodes = handleProcNodesMap.get(proc.getLong("id"));
            currProcHandleNodes.stream().forEach(node -> {
                List<DynamicObject> currNodeHandleRoles = nodeIdRoleMap.get(node.getLong("id"));
                for (DynamicObject currRole : currNodeHandleRoles) {
                    List<DynamicObject> tasks = roleIdHandleTaskMap.get(currRole.getLong("id"));
                    // Computed once per role from all of that role's handled tasks; the
                    // last-handler check below compares indicator task ids against this set.
                    Set<Long> needExpriedTaskIdSet = getNeedExpriedTaskSet(tasks,
                            handlerParamDTOMap, taskIdIndicatorMap);
                    for (DynamicObject task : tasks) {
                        if (HRStringUtils.equals("delHandlerCross", operation)) {
                            List<AssignHandlerParamDTO> taskIndDtos = handlerParamDTOMap.get(task.getLong("id"));
                            // Each DTO for the task yields exactly one result entry in errorInfos,
                            // either a failure or a success.
                            for (AssignHandlerParamDTO dto : taskIndDtos) {
                                // Only hand type 2 goes through the checks below; any other hand
                                // type is accepted directly in the else branch.
                                if (dto.getHandType() == 2) {
                                    Map<Long, List<DynamicObject>> indDtoMap = roleIdIndicatorIndTaskMap.get(currRole.getLong("id"));
                                    // Stays empty when the role has no indicator map. Then both
                                    // needExpriedCount and the set size are 0, so the equality
                                    // test further down holds and the deletion is refused as the
                                    // last handler.
                                    Set<Long> currRoleIndTaskSet = CollectionUtil.newSet(16);
                                    int needExpriedCount = 0;
                                    if (null != indDtoMap) {
                                        // Gathers the task ids that handle this DTO's indicator
                                        // within the current role, and counts how many of them are
                                        // already in the expire set.
                                        currRoleIndTaskSet = indDtoMap.get(dto.getIndicatorId()).stream().
                                                map(e -> e.getLong("rutask_id")).collect(Collectors.toSet());
                                        for (Long indTask : currRoleIndTaskSet) {
                                            if (needExpriedTaskIdSet.contains(indTask)) {
                                                needExpriedCount++;
                                            }
                                        }
                                    }
                                    // Co-tasks go to checkCoTask and skip the remaining checks;
                                    // continue moves on to the next DTO, so no role-task status is
                                    // assembled for it.
                                    if (task.getBoolean("iscotask")) {
                                        Object[] args = getArgs(roleActevalObjOp, dto);
                                        checkCoTask(args, errorInfos, task, dto, null);
                                        continue;
                                    }

                                    // A role whose status is not in getCanRoleStatus refuses the
                                    // deletion. The failure entry carries task and role ids but no
                                    // handler id.
                                    if (!getCanRoleStatus().contains(currRole.getString("rolestatus"))) {
                                        DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                                        Object[] args = {actEvaObj != null ? actEvaObj.getString("person.name") : "",
                                                actEvaObj != null ? actEvaObj.getString("person.number") : "",
                                                roleDefOp.get(currRole.getLong("id")),
                                                FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(currRole.getString("rolestatus")).getText()};
                                        String errMessage = customTerminologyDomainService.getCusTerminology((ResManager.loadKDString(
                                                "{0}（{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持删除制定人。",
                                                "FlowHandlerBatchDomainService_23",
                                                "opmc-pbs-business", args)));

                                        // This test uses the DTO's workflow type. For type 2 the
                                        // evaluator wording replaces the first text and bypasses
                                        // getCusTerminology.
                                        if (HRStringUtils.equals(dto.getWorkFlowType(), "2")) {
                                            errMessage = (ResManager.loadKDString(
                                                    "{0}（{1}）：当前节点下的角色“{2}”状态为“{3}”，无法删除评估人。",
                                                    "FlowHandlerBatchDomainService_24",
                                                    "opmc-pbs-business", args));
                                        }
                                        AssignHandlerVO retVo = new AssignHandlerVO();
                                        retVo.setId(dto.getId());
                                        retVo.setTaskId(task.getLong("id"));
                                        retVo.setRoleId(currRole.getLong("id"));
                                        retVo.setIndicatorId(dto.getIndicatorId());
                                        retVo.setSucess(Boolean.FALSE);
                                        retVo.setErrorMessage(errMessage);
                                        errorInfos.add(retVo);
                                        continue;
                                    }

                                    // The task's own status is checked after the role status; a
                                    // task in a non-deletable status is refused, and its handler
                                    // name and number are looked up by handler id.
                                    if (getNotDeleteTaskStatus().contains(task.getString("taskstatus"))) {
                                        // A handler missing from taskHandlerNames shows as empty
                                        // strings instead of failing the format.
                                        Object[] args = {
                                                taskHandlerNames.get(task.getLong("handler_id")) != null ? taskHandlerNames
                                                        .get(task.getLong("handler_id")).get("name") : "",
                                                taskHandlerNames.get(task.getLong("handler_id")) != null ? taskHandlerNames
                                                        .get(task.getLong("handler_id")).get("number") : "",
                                                FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(
                                                        task.getString("taskstatus")).getText()};
                                        String errMessage = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString(
                                                "制定人{0}（{1}）：当前制定任务状态为“{2}”，不支持删除。",
                                                "FlowHandlerBatchDomainService_25",
                                                "opmc-pbs-business", args));

                                        if (HRStringUtils.equals(dto.getWorkFlowType(), "2")) {
                                            errMessage = (ResManager.loadKDString(
                                                    "评估人{0}（{1}）：其评估任务状态为“{2}”，不支持删除评估人。",
                                                    "FlowHandlerBatchDomainService_26",
                                                    "opmc-pbs-business", args));
                                        }

                                        AssignHandlerVO retVo = new AssignHandlerVO();
                                        retVo.setId(dto.getId());
                                        retVo.setIndicatorId(dto.getIndicatorId());
                                        retVo.setRoleId(currRole.getLong("id"));
                                        retVo.setHandlerId(task.getLong("handler_id"));
                                        retVo.setTaskId(task.getLong("id"));
                                        retVo.setSucess(Boolean.FALSE);
                                        retVo.setErrorMessage(errMessage);
                                        errorInfos.add(retVo);
                                        continue;
                                    }

                                    // Refuses removal of the last valid handler of an indicator in
                                    // this role. Example: the role's tasks for the indicator are
                                    // {11, 12}. If the expire set is {11, 12}, the count is 2,
                                    // which equals 2, so the deletion is refused. If the expire
                                    // set is {11}, the count is 1, not 2, so it passes. The second
                                    // clause refuses when nothing expires and the indicator has a
                                    // single task.
                                    if (needExpriedCount == currRoleIndTaskSet.size() ||
                                            (needExpriedTaskIdSet.size() == 0 && currRoleIndTaskSet.size() == 1)) {
                                        String errMessage = "";
                                        DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
                                        Object[] args = {
                                                taskHandlerNames.get(task.getLong("handler_id")) != null ? taskHandlerNames.
                                                        get(task.getLong("handler_id")).get("name") : "",
                                                taskHandlerNames.get(task.getLong("handler_id")) != null ? taskHandlerNames.
                                                        get(task.getLong("handler_id")).get("number") : "",
                                                actEvaObj != null ? actEvaObj.getString("person.name") : "",
                                                indicatorMap.get(dto.getIndicatorId()) != null ? indicatorMap.
                                                        get(dto.getIndicatorId()).getString("indctrname") : "",
                                                roleDefOp.get(currRole.getLong("id"))};
                                        // This test uses the process's workflow type rather than
                                        // the DTO's. For a type other than 1 or 2, errMessage
                                        // stays the empty string.
                                        if (HRStringUtils.equals(workFlowType, "1")) {
                                            errMessage = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString(
                                                    "评估人{0}（{1}）：是“{2}”的指标“{3}”在角色“{4}”中的唯一有效处理人，不支持删除。",
                                                    "FlowHandlerBatchDomainService_4",
                                                    "opmc-pbs-business", args));
                                        }

                                        if (HRStringUtils.equals(workFlowType, "2")) {
                                            errMessage = ResManager.loadKDString(
                                                    "评估人{0}（{1}）：是“{2}”的指标“{3}”在角色“{4}”中的唯一有效的处理人，不支持删除评估人。",
                                                    "FlowHandlerBatchDomainService_27",
                                                    "opmc-pbs-business", args);
                                        }

                                        AssignHandlerVO retVo = new AssignHandlerVO();
                                        retVo.setId(dto.getId());
                                        retVo.setIndicatorId(dto.getIndicatorId());
                                        retVo.setRoleId(currRole.getLong("id"));
                                        retVo.setHandlerId(task.getLong("handler_id"));
                                        retVo.setTaskId(task.getLong("id"));
                                        retVo.setSucess(Boolean.FALSE);
                                        retVo.setErrorMessage(errMessage);
                                        errorInfos.add(retVo);
                                        continue;
                                    } else {
                                        // Success entries take the role id from the first DTO
                                        // recorded for the task, not from currRole, and carry no
                                        // handler id.
                                        AssignHandlerVO retVo = new AssignHandlerVO();
                                        retVo.setId(dto.getId());
                                        retVo.setIndicatorId(dto.getIndicatorId());
                                        retVo.setTaskId(task.getLong("id"));
                                        retVo.setRoleId(handlerParamDTOMap.
                                                get(task.getLong("id")).get(0).getRoleId());
                                        retVo.setSucess(Boolean.TRUE);
                                        retVo.setErrorMessage("");
                                        errorInfos.add(retVo);
                                    }
                                } else {
                                    AssignHandlerVO retVo = new AssignHandlerVO();
                                    retVo.setId(dto.getId());
                                    retVo.setIndicatorId(dto.getIndicatorId());
                                    retVo.setTaskId(task.getLong("id"));
                                    retVo.setRoleId(handlerParamDTOMap.
                                            get(task.getLong("id")).get(0).getRoleId());
                                    retVo.setSucess(Boolean.TRUE);
                                    retVo.setErrorMessage("");
                                    errorInfos.add(retVo);
                                }
                                // Only accepted DTOs reach this point, since every refusal ends in
                                // continue.
                                if (node.getBoolean("iscrossnode")) {
                                    // On a cross node, only roles sharing the current role's setno
                                    // are passed on. Otherwise every role of the node is passed.
                                    Map<String, List<DynamicObject>> setnoRoleMap = nodeRoleMap.get(node.getLong("id")).stream().
                                            collect(Collectors.groupingBy(k -> k.getString("setno"), Collectors.toList()));
                                    assembleRoleTaskStatus(proc, currRole,
                                            setnoRoleMap.get(currRole.getString("setno")), node,
                                            task, tasks, roleIdAllTaskMap, needExpriedTaskIdSet,
                                            manualopMap, workflowType, operation);
                                } else {
                                    assembleRoleTaskStatus(proc, currRole, nodeRoleMap.get(node.getLong("id")),
                                            node, task, tasks, roleIdAllTaskMap, needExpriedTaskIdSet,
                                            manualopMap, workflowType, operation);
                                }
                            }
                        }
                    }
                }

                // Receives both the node's handled roles and all its roles.
                assembleNodeStatus(node, currNodeHandleRoles, nodeRoleMap.get(node.getLong("id")));
            });

            // 组装流程状态
            assembleProcStatus(proc, currProcHandleNodes, procNodesMap.get(proc.getLong("id")));
        });

        // Appends every loaded node and process, so callers update the whole set even when nothing
        // in it changed.
        handleNodes.addAll(Arrays.asList(nodes));
        handleProcs.addAll(Arrays.asList(procs));
    }

    /**
     * 启动流程之后，新增处理人
     */
    public List<AssignHandlerVO> addHandlerAfterStartProcess(List<AssignHandlerParamDTO> dtos) {
        List<AssignHandlerVO> errorInfos = new ArrayList<>();
        // Role ids may repeat here, but the map below may not.
        List<Long> roleIds = dtos.stream().map(r -> r.getRoleId()).collect(Collectors.toList());
        Set<Long> actevaObjs = dtos.stream().map(e -> e.getActevaObj()).collect(Collectors.toSet());
        // Keys each DTO by role id; two DTOs for the same role make Collectors.toMap throw
        // IllegalStateException before any work is done.
        Map<Long, AssignHandlerParamDTO> handlerParamDTOMap = dtos.stream().collect(
                Collectors.toMap(k -> k.getRoleId(), v -> v));

        // The set of workflow types across all DTOs, passed to the status assembly.
        Set<String> workflowType = dtos.stream().map(e -> e.getWorkFlowType()).collect(Collectors.toSet());
        DynamicObject[] roles = queryRolesByIds(roleIds);
        // flowruproc.workflowtype and activity are read from the first task below, and hosttask.id
        // is loaded alongside the task fields.
        String properties = "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole_id, "
                + "handler, isdeleteop, activity, flowruproc.workflowtype,hosttask.id";
        QFilter taskFilter = new QFilter("flowrurole_id", "in", roleIds);
        // Co-tasks are excluded, so roleIdAllTaskMap and the activity lookup see only ordinary
        // tasks.
        taskFilter.and("iscotask", "=", Boolean.FALSE);
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] tasks = flowRuTaskEntityService.query(properties, taskFilter.toArray());
        Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(tasks).
                collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.toList()));
        // Activity and workflow type come from the first task found and are assumed shared by all
        // DTOs. With no tasks they fall back to 0 and an empty string, and those values still go
        // to getCooperator.
        Long activityId = Arrays.stream(tasks).map(e -> e.getLong("activity")).findFirst().orElse(0L);
        String workflowtype = Arrays.stream(tasks).map(e -> e.getString("flowruproc.workflowtype")).findFirst().orElse("");

        // Lookups keyed by evaluation object and by role, used to fill names in result messages.
        Map<Long, DynamicObject> roleActevalObjOp = getActevalObjByPks(actevaObjs);
        Map<Long, String> roleDefOp = getRoleDefOp(Arrays.asList(roles));

        List<Long> handlerIds = dtos.stream().flatMap(dto -> dto.getHandlerIds().stream()).
                collect(Collectors.toList());
        IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
        // Cooperators of the requested handlers are appended to handlerIds only so that
        // getHandlerNames can also return their names and numbers.
        Map<Long, List<Long>> coOperatorMap = iepaActevalobjService.getCooperator(activityId, handlerIds, workflowtype);
        List<Long> coOperatorList = coOperatorMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        handlerIds.addAll(coOperatorList);
        Map<Long, Map<String, String>> handlerNames = getHandlerNames(handlerIds);
        // Builds the tasks to save. Tasks with id 0 are new, and the rest are existing rows to
        // update. Refused requests are added to errorInfos.
        List<DynamicObject> handlerTask = getAddHandlerTasks(handlerParamDTOMap, roles, roleIdAllTaskMap,
                roleActevalObjOp, roleDefOp, handlerNames, errorInfos);
        Set<Long> handRoleIds = handlerTask.stream().map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
        // Keeps only roles that got at least one task, so roles whose requests were all refused
        // are neither flagged nor updated.
        DynamicObject[] handRoles = Arrays.stream(roles).filter(e -> handRoleIds.contains(e.getLong("id"))).toArray(DynamicObject[]::new);
        // These lists start empty and are filled during status assembly. The update, process-info,
        // messaging and run steps after it read them.
        List<DynamicObject> handleNodes = new ArrayList<>();
        List<DynamicObject> handleProcs = new ArrayList<>();

        // Called with operation addHandler and the single-DTO-per-role map, so it is a different
        // assembleStatus signature from the private one above.
        assembleStatus(handlerTask.stream().toArray(DynamicObject[]::new), roleIdAllTaskMap, handRoles,
                handleNodes, handleProcs, handlerParamDTOMap, roleActevalObjOp, roleDefOp, "addHandler",
                handlerNames, workflowType, errorInfos);

        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        // Runs before the transaction opens; the role and task arrays it receives are the same
        // objects saved inside the transaction.
        flowRuRoleEntityService.setRoleIsSetHander(handRoles);
        flowRuTaskEntityService.setTaskModifyStatus(handlerTask.stream().toArray(DynamicObject[]::new));

        // Groups the task saves, role, node and process updates and createProcessInfo so that they
        // commit or roll back together.
        TXHandle required = TX.required();
        try {
            // 更新
            DynamicObject[] updateTask = handlerTask.stream().filter(e -> e.getLong("id") != 0L).toArray(DynamicObject[]::new);
            flowRuTaskEntityService.save(updateTask);
            // 新增
            DynamicObject[] addTask = handlerTask.stream().filter(e -> e.getLong("id") == 0L).toArray(DynamicObject[]::new);
            flowRuTaskEntityService.save(addTask);
            // 更新处理人角色
            flowRuRoleEntityService.update(handRoles);
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            flowRuNodeEntityService.update(handleNodes.stream().toArray(DynamicObject[]::new));
            flowRuProcEntityService.update(handleProcs.stream().toArray(DynamicObject[]::new));

            List<Long> procIdList = handleProcs.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            // Uses the ids of every process gathered during status assembly.
            new ProcessInfoDomainService().createProcessInfo(procIdList);
        } catch (Exception e) {
            // The exception is logged and the transaction marked for rollback but not rethrown, so
            // the caller still receives errorInfos.
            LOG.error("addHandlerAfterStartProcess 1 fail:", e);
            required.markRollback();
        } finally {
            required.close();
        }

        // Runs after the transaction has closed, whether it committed or rolled back, using the
        // lists built earlier.
        sendMessageAfterHandler(handlerTask, handleProcs);
        runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(handRoles).collect(Collectors.toList()));
        return errorInfos;
    }

    /*
     * Reassigns and removes handlers on workflow tasks of processes that are already running, in
     * batch. Both public methods collect task, role and activity-object ids from the DTOs and load the
     * matching tasks and roles. They then hand everything to assembleStatus, which
     * rewrites task and role status and fills shared node and process lists. Those records are saved
     * in one transaction, then runProcessAfterHandler advances the processes. The modify path saves
     * new and changed tasks first, then runs the delete path on the same DTOs, then refreshes role
     * status and sends handler messages.
     *
     * Builds on the lookup and status helpers of this class and its superclass (getRoleDefOp,
     * getTaskHandlerNames, assembleStatus, runProcessAfterHandler and others) and adds only the batch
     * orchestration.
     */

    /**
     * 删除节点上的经办人（流程已经启动）
     */
    public List<AssignHandlerVO> deleteHandlerAfterStartProcess(List<AssignHandlerParamDTO> dtos) {
        // Passed down to assembleStatus so per-task failures can be collected there; it is what
        // the caller gets back.
        List<AssignHandlerVO> errorInfos = new ArrayList<>();
        List<Long> taskIds = dtos.stream().map(e -> e.getTaskId()).collect(Collectors.toList());
        Set<Long> actevaObjs = dtos.stream().map(e -> e.getActevaObj()).collect(Collectors.toSet());
        Set<String> workflowType = dtos.stream().map(e -> e.getWorkFlowType()).collect(Collectors.toSet());
        // Keyed by task id; Collectors.toMap throws IllegalStateException if two DTOs carry the
        // same task id, so each task may appear once per batch.
        Map<Long, AssignHandlerParamDTO> handlerParamDTOMap = dtos.stream().collect(Collectors.toMap(k -> k.getTaskId(), v -> v));
        //查询任务
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        // The tasks keep the field "flowrurole_id", which is read below to find their roles.
        DynamicObject[] handleTasks = flowRuTaskEntityService.queryTasksByIds(taskIds);
        //查询角色
        Set<Long> handRoleIds = Arrays.stream(handleTasks).map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
        DynamicObject[] roles = flowRuRoleEntityService.queryByRuRoleIds(handRoleIds.stream().collect(Collectors.toList()));
        List<DynamicObject> handleNodes = new ArrayList<>();
        List<DynamicObject> handleProcs = new ArrayList<>();
        //查询活动对象（工作流类型为3时查询面谈对象）
        Map<Long, DynamicObject> roleActevalObjOp = workflowType.contains("3")
                ? getInterviewObjByPks(actevaObjs) : getActevalObjByPks(actevaObjs);
        Map<Long, String> roleDefOp = getRoleDefOp(Arrays.asList(roles));
        //加签经办人姓名集合
        Map<Long, Map<String, String>> taskHandlerNames = getTaskHandlerNames(Arrays.stream(handleTasks).map(e -> e.getLong("handler_id")).collect(Collectors.toSet()));
        // Loads the original specified tasks of every affected role, not only the ones being
        // removed, so assembleStatus can judge what stays on each role.
        DynamicObject[] roleTasks = flowRuTaskEntityService.queryOriginalSpecifyTaskByRoleIds(handRoleIds.stream().collect(Collectors.toList()));
        // Here the role id is read through the path "flowrurole.id", so the query result must
        // expose that path.
        Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(roleTasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole.id"), Collectors.toList()));
        // In "delHandler" mode assembleStatus changes the loaded tasks and roles in memory and
        // appends the nodes and process instances that need saving to handleNodes and handleProcs.
        assembleStatus(handleTasks, roleIdAllTaskMap, roles, handleNodes, handleProcs, handlerParamDTOMap, roleActevalObjOp, roleDefOp, "delHandler",
                taskHandlerNames, workflowType, errorInfos);
        flowRuTaskEntityService.setTaskModifyStatus(handleTasks);
        // Reads taskstatus after assembleStatus and setTaskModifyStatus, so a task counts as a
        // host only once those calls have marked it EXPIRED. Moving this above them would miss the
        // tasks expired by this batch.
        List<Long> hostTaskIds = Arrays.stream(handleTasks)
                .filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode()))
                .map(task -> task.getLong("id"))
                .collect(Collectors.toList());
        // Co-signer tasks hanging off each expired host are expired as well, so removing a handler
        // also removes its added co-signers.
        DynamicObject[] coTasks = flowRuTaskEntityService.queryCoTasksByIds(hostTaskIds);
        WorkflowUtils.updateTaskStatus(coTasks,FlowRuTaskStatusEnum.EXPIRED.getCode());
        // TX.required joins the current transaction or opens one. On any exception the error is
        // logged and the transaction is marked for rollback, but nothing is rethrown, so the
        // method still returns errorInfos.
        TXHandle required = TX.required();
        try {
            //更新旧任务状态
            flowRuTaskEntityService.save(handleTasks);
            //更新加签人被减签任务
            flowRuTaskEntityService.save(coTasks);
            //更新角色
            flowRuRoleEntityService.update(roles);
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            //更新新节点
            flowRuNodeEntityService.update(handleNodes.stream().toArray(DynamicObject[]::new));
            //更新流程实例
            flowRuProcEntityService.update(handleProcs.stream().toArray(DynamicObject[]::new));
            // Only processes collected by assembleStatus get their process info rebuilt; an empty
            // list means no process changed.
            List<Long> procIdList = handleProcs.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            //生成流程信息
            new ProcessInfoDomainService().createProcessInfo(procIdList);
        } catch (Exception e) {
            LOG.error("deleteHandlerAfterStartProcess 1 fail:", e);
            required.markRollback();
        } finally {
            required.close();
        }
        // Runs after the transaction is closed, even when it rolled back, and uses the in-memory
        // node, process and role objects.
        runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(roles).collect(Collectors.toList()));
        return errorInfos;
    }


    /**
     * 修改经办人（流程已经启动）
     */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<AssignHandlerParamDTO> dtos) {
        List<AssignHandlerVO> errorInfos = new ArrayList<>();
        // Same rule as the delete path: duplicate task ids in the DTOs make toMap throw.
        Map<Long, AssignHandlerParamDTO> handlerParamDTOMap = dtos.stream().collect(Collectors.toMap(k -> k.getTaskId(), v -> v));
        //角色id
        Set<Long> roleIds = dtos.stream().map(r -> r.getRoleId()).collect(Collectors.toSet());
        Set<Long> actevaObjs = dtos.stream().map(e -> e.getActevaObj()).collect(Collectors.toSet());
        Set<String> workflowType = dtos.stream().map(e -> e.getWorkFlowType()).collect(Collectors.toSet());
        //异动任务id
        List<Long> handleTaskIds = dtos.stream().map(e -> e.getTaskId()).collect(Collectors.toList());
        //查询原始异动任务
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] handleTasks = flowRuTaskEntityService.queryOriginalTasksByIds(handleTaskIds);
        //查询所有活动角色
        DynamicObject[] roles = queryRolesByIds(roleIds.stream().collect(Collectors.toList()));//角色
        Map<Long, DynamicObject> roleIdMap = Arrays.stream(roles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        //查询活动下角色下的所有活动任务
        String properties = "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole_id, handler, isdeleteop, activity, flowruproc.workflowtype,hosttask.id";
        // Only primary tasks of the roles; co-signer tasks (iscotask true) are left out of the
        // per-role task map.
        QFilter taskFilter = new QFilter("flowrurole_id", "in", roleIds);
        taskFilter.and("iscotask", "=", Boolean.FALSE);
        DynamicObject[] roleAlltasks = flowRuTaskEntityService.query(properties, taskFilter.toArray());
        // Unlike the delete path, tasks are grouped by the flat field "flowrurole_id", which this
        // query selects explicitly.
        Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(roleAlltasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.toList()));
        //查询活动
        Map<Long, DynamicObject> roleActevalObjOp = workflowType.contains("3") ? getInterviewObjByPks(actevaObjs) : getActevalObjByPks(actevaObjs);
        //查询角色定义
        Long activityId = Arrays.stream(roleAlltasks).map(task -> task.getLong("activity")).findFirst().orElse(0L);
        String workflowtype = Arrays.stream(roleAlltasks).map(task -> task.getString("flowruproc.workflowtype")).findFirst().orElse("");
        Map<Long, String> roleDefOp = getRoleDefOp(Arrays.asList(roles));

        // Every DTO must carry a non-null handler id list; the flattened list may contain the same
        // person more than once.
        List<Long> handlerIds = dtos.stream().flatMap(dto -> dto.getHandlerIds().stream()).collect(Collectors.toList());
        //取活动任务加签人
        IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
        // Co-operators of the new handlers are appended so their names are resolved in the same
        // getHandlerNames call.
        Map<Long, List<Long>> coOperatorMap = iepaActevalobjService.getCooperator(activityId, handlerIds, workflowtype);
        List<Long> coOperatorList = coOperatorMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        handlerIds.addAll(coOperatorList);

        Map<Long, Map<String, String>> handlerNames = getHandlerNames(handlerIds);
        //加签经办人姓名集合
        Map<Long, Map<String, String>> taskHandlerNames = getTaskHandlerNames(Arrays.stream(handleTasks).map(e -> e.getLong("handler.id")).collect(Collectors.toSet()));
        //获取需要修改的旧任务记录
        List<DynamicObject> handlerTasks = getModifyHandlerTasks(handlerParamDTOMap, dtos, handleTasks, roleIdMap, roleIdAllTaskMap, roleActevalObjOp, roleDefOp, handlerNames, taskHandlerNames, errorInfos);
        //查询任务对应的角色
        Set<Long> handRoleIds = handlerTasks.stream().map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
        // Keeps only roles that actually own a task being changed, so untouched roles are neither
        // saved nor advanced.
        DynamicObject[] handRoles = Arrays.stream(roles).filter(e -> handRoleIds.contains(e.getLong("id"))).toArray(DynamicObject[]::new);
        List<DynamicObject> handleNodes = new ArrayList<>();
        List<DynamicObject> handleProcs = new ArrayList<>();
        // "addHandler" mode fills handleNodes and handleProcs just as in the delete path.
        assembleStatus(handlerTasks.stream().toArray(DynamicObject[]::new), roleIdAllTaskMap, handRoles, handleNodes, handleProcs, handlerParamDTOMap,
                roleActevalObjOp, roleDefOp, "addHandler", taskHandlerNames, workflowType, errorInfos);
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        // Flags are set before the transaction so the save inside it writes them.
        flowRuRoleEntityService.setRoleIsSetHander(handRoles);
        flowRuTaskEntityService.setTaskModifyStatus(handlerTasks.stream().toArray(DynamicObject[]::new));
        TXHandle required = TX.required();
        try {
            //更新任务
            DynamicObject[] updateTask = handlerTasks.stream().filter(e -> 0L != e.getLong("id")).toArray(DynamicObject[]::new);
            flowRuTaskEntityService.save(updateTask);
            //新增任务
            DynamicObject[] addTask = handlerTasks.stream().filter(e -> 0L == e.getLong("id")).toArray(DynamicObject[]::new);
            flowRuTaskEntityService.save(addTask);
            //更新角色
            flowRuRoleEntityService.update(handRoles);
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            //更新节点
            flowRuNodeEntityService.update(handleNodes.stream().toArray(DynamicObject[]::new));
            //更新流程实例
            flowRuProcEntityService.update(handleProcs.stream().toArray(DynamicObject[]::new));
            List<Long> procIdList = handleProcs.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            //生成流程信息
            new ProcessInfoDomainService().createProcessInfo(procIdList);
        } catch (Exception e) {
            LOG.error("modifyHandlerAfterStartProcess 1 fail:", e);
            required.markRollback();
            throw e;
        } finally {
            required.close();
        }
        //删除不需要的异动记录和任务
        deleteHandlerAfterStartProcess(dtos);
        // Reached only when the transaction succeeded, so every DTO gets a success entry; entries
        // added by assembleStatus stay in the list alongside them.
        dtos.stream().forEach(dto -> {
            AssignHandlerVO retVo = new AssignHandlerVO();
            retVo.setErrorMessage("");
            retVo.setTaskId(dto.getTaskId());
            retVo.setSucess(Boolean.TRUE);
            retVo.setRoleId(dto.getRoleId());
            errorInfos.add(retVo);
        });

        //查询待处理角色是否还有待办任务
        List<Long> pendingRoleIdList = Arrays.stream(handRoles)
                .filter(e -> e.getString("rolestatus").equals(FlowRuRoleStatusEnum.PENDING.getCode()))
                .map(role -> role.getLong("id"))
                .collect(Collectors.toList());
        FlowCooperateRuProcDomainService flowCooperateRuProcDomainService = new FlowCooperateRuProcDomainService();
        Map<Long, Boolean> rolePendingMap = flowCooperateRuProcDomainService.judeIsRoleHasPendingTask(pendingRoleIdList);
        //将角色状态改为执行中
        for (DynamicObject handRole : handRoles) {
            // A pending role with no remaining pending task moves to RUNNING. For example, role 7
            // with rolePendingMap {7=false} becomes RUNNING, while {7=true} leaves it PENDING.
            if (handRole.getString("rolestatus").equals(FlowRuRoleStatusEnum.PENDING.getCode()) && !rolePendingMap.get(handRole.getLong("id"))) {
                handRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
            }
        }
        // This second role update runs outside the earlier transaction.
        flowRuRoleEntityService.update(handRoles);
        // 批量发送经办人消息变动消息
        sendMessageAfterHandler(handlerTasks, handleProcs);
        runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(handRoles).collect(Collectors.toList()));
        return errorInfos;
    }

    /*
     * Recomputes statuses for a batch of workflow handler changes (adding, deleting or cross-node
     * deleting handlers) and collects a result record per checked task. assembleStatus groups the
     * handled tasks by role, loads the affected runtime nodes, their original roles, the owning
     * processes and all of their original nodes, then walks process, node, role and task in that
     * order. For deletions it first validates each task and records failures or successes in
     * errorInfos. It then updates each task and role through assembleRoleTaskStatus, then each node
     * and each process, so that child statuses are settled before the parent status is derived. The
     * shared DynamicObject instances are changed in place and handed back through the output lists.
     *
     * Batch variant built on the inherited FlowHandlerDomainService manual-op lookup and on this
     * class's status sets, co-task check and node and process status assembly.
     */

	/**
	 * Drives the whole batch; handleNodes, handleProcs and errorInfos are output lists that this
	 * method appends to rather than replaces. roleIdAllTaskMap must hold every task of each role,
	 * not only the handled ones, because it is used to count the remaining effective handlers.
	 */
	private void assembleStatus(DynamicObject[] handlerTasks, Map<Long, List<DynamicObject>> roleIdAllTaskMap,
			DynamicObject[] roles, List<DynamicObject> handleNodes, List<DynamicObject> handleProcs,
			Map<Long, AssignHandlerParamDTO> handlerParamDTOMap, Map<Long, DynamicObject> roleActevalObjOp,
			Map<Long, String> roleDefOp, String operation, Map<Long, Map<String, String>> taskHandlerNames,
			Set<String> workflowType, List<AssignHandlerVO> errorInfos) {
		// Only the tasks handled in this call, keyed by role id; it is read for every role in
		// roles, so each role is expected to own at least one handled task.
		Map<Long, List<DynamicObject>> roleIdHandleTaskMap = Arrays.stream(handlerTasks)
				.collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.toList()));
		Map<Long, List<DynamicObject>> nodeIdRoleMap = Arrays.stream(roles)
				.collect(Collectors.groupingBy(r -> r.getLong("flowrunode_id"), Collectors.toList()));
		// One id per role, so a node with several handled roles appears more than once; this list
		// feeds both the node query and the original-role query.
		List<Long> nodeIds = Arrays.stream(roles).map(role -> role.getLong("flowrunode_id"))
				.collect(Collectors.toList());
		// 判断人员是否人工调度
		Map<Long, Boolean> manualopMap = getManualOpMapByRoles(Arrays.stream(roles).collect(Collectors.toList()));
		FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
		FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
		// Runtime nodes of the handled roles; their process ids in turn drive the process and
		// all-nodes queries.
		DynamicObject[] nodes = flowRuNodeEntityService.queryByRuNodeIds(nodeIds);
		Map<Long, List<DynamicObject>> handleProcNodesMap = Arrays.stream(nodes)
				.collect(Collectors.groupingBy(r -> r.getLong("flowruproc_id"), Collectors.toList()));
		FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
		// All original roles of the same nodes, including untouched ones, so that node status can
		// be judged against every role and cross-node peers can be found.
		DynamicObject[] nodeRoles = flowRuRoleEntityService.queryOriginalRolesByNodeIds(nodeIds.stream().toArray(Long[]::new));
		Map<Long, List<DynamicObject>> nodeRoleMap = Arrays.stream(nodeRoles)
				.collect(Collectors.groupingBy(k -> k.getLong("flowrunode.id"), Collectors.toList()));
		// Process ids are taken from the loaded nodes, not from the roles, so a process with no
		// loaded node is never visited.
		List<Long> procIds = Arrays.stream(nodes).map(node -> node.getLong("flowruproc_id"))
				.collect(Collectors.toList());
		DynamicObject[] procs = flowRuProcEntityService.queryProcByPkIds(procIds);
		// Every original node of each affected process is loaded, so process status reflects the
		// nodes that were not handled as well.
		DynamicObject[] procNodes = flowRuNodeEntityService.queryOriginalAllNodeByProcIds(procIds.stream().toArray(Long[]::new));
		Map<Long, List<DynamicObject>> procNodesMap = Arrays.stream(procNodes)
				.collect(Collectors.groupingBy(k -> k.getLong("flowruproc.id"), Collectors.toList()));
		CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
		// Processes are handled one at a time: tasks and roles are updated first, then each node,
		// then the process, because each level's status is derived from the level below.
		Arrays.stream(procs).forEach(proc -> {
			List<DynamicObject> currProcHandleNodes = handleProcNodesMap.get(proc.getLong("id"));
			currProcHandleNodes.stream().forEach(node -> {
				List<DynamicObject> currNodeHandleRoles = nodeIdRoleMap.get(node.getLong("id"));
				for (DynamicObject currRole : currNodeHandleRoles) {
					// 当前角色本次处理的任务
					List<DynamicObject> tasks = roleIdHandleTaskMap.get(currRole.getLong("id"));
					for (DynamicObject task : tasks) {
						// Only deletions are validated; for addHandler the loop falls straight
						// through to the status update.
						if (HRStringUtils.equals(operation,"delHandler")) {
							// The parameter DTO is looked up by task id, so every handled task
							// needs an entry in handlerParamDTOMap when deleting.
							AssignHandlerParamDTO dto = handlerParamDTOMap.get(task.getLong("id"));
							String workFlowType = dto.getWorkFlowType();
							// Only hand type 2 gets the checks below; other hand types skip
							// validation and go directly to the status update.
							if ( dto.getHandType() == 2) {
								// 协同制定人检查
								if (task.getBoolean("iscotask") == true) {
									// Co-tasks are validated by checkCoTask, and the continue
									// means their status is never changed in this loop.
									Object[] args = getArgs(roleActevalObjOp, dto);
									checkCoTask(args, errorInfos, task, dto,null);
									continue;
								} else {
									// 普通制定人检查
									// 需要排除不生效的任务
									Set<Long> roleTaskIds = roleIdAllTaskMap.get(currRole.getLong("id")).stream()
											.filter(e -> !getUnNormalTaskStatus()
													.contains(e.getString("taskstatus")))
											.collect(Collectors.toSet()).stream().map(v -> v.getLong("id"))
											.collect(Collectors.toSet());
									// Removing the handled ids from the role's effective task ids
									// leaves the handlers that would survive. Example: a role with
									// effective tasks 1, 2 and 3 losing 2 and 3 keeps {1}, so the
									// delete passes; losing all three leaves an empty set and the
									// delete is refused.
									Set<Long> handleTaskIds = tasks.stream().map(t -> t.getLong("id"))
											.collect(Collectors.toSet());
									// 先比较同一个制定角色的所有任务,不能删除各自的唯一有效制定人
									roleTaskIds.removeAll(handleTaskIds);
									// 当前角色状态需在可删除的角色状态内,其他状态不允许删除
									if (!getCanRoleStatus().contains(currRole.getString("rolestatus"))) {
										// Checked before the task status, so a role whose status
										// is outside getCanRoleStatus reports the role error even
										// when the task status would also block deletion.
										AssignHandlerVO retVo = new AssignHandlerVO();
										DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
										Object[] args = new Object[] {
												actEvaObj != null ? actEvaObj.getString("person.name") : "",
												actEvaObj != null ? actEvaObj.getString("person.number") : "",
												roleDefOp.get(currRole.getLong("id")),
												FlowRuRoleStatusEnum
														.getFlowRuRoleStatusByCode(currRole.getString("rolestatus"))
														.getText() };
										// The default text goes through custom terminology;
										// workflow type "2" switches to evaluator wording and "3"
										// to handler wording, and these replacements are loaded
										// directly without the terminology step.
										String errMessage = customTerminologyDomainService.getCusTerminology(
												ResManager.loadKDString(
														"{0}（{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持删除制定人。",
														"FlowHandlerBatchDomainService_23", "opmc-pbs-business", args));
										// 判断是否是评估人和处理人流程,是：替换制定人错误信息
										if(HRStringUtils.equals(workFlowType, "2")){
											errMessage = ResManager.loadKDString(
													"{0}（{1}）：当前节点下的角色“{2}”状态为“{3}”，无法删除评估人。",
													"FlowHandlerBatchDomainService_24", "opmc-pbs-business", args);
										}else if(HRStringUtils.equals(workFlowType, "3")){
											errMessage = ResManager.loadKDString(
													"{0}（{1}）：当前节点下的角色“{2}”状态为“{3}”，不支持删除处理人。",
													"FlowHandlerBatchDomainService_46", "opmc-pbs-business", args);
										}
										// A failure record carries the DTO id, task and role, and
										// the continue keeps this task's status unchanged.
										retVo.setId(dto.getId());
										retVo.setTaskId(task.getLong("id"));
										retVo.setRoleId(currRole.getLong("id"));
										retVo.setSucess(false);
										retVo.setErrorMessage(errMessage);
										errorInfos.add(retVo);
										continue;
									}
									// Tasks whose status is in getNotDeleteTaskStatus cannot be
									// deleted, whatever the role state.
									if (getNotDeleteTaskStatus().contains(task.getString("taskstatus"))) {
										AssignHandlerVO retVo = new AssignHandlerVO();
										// The handler name and number come from taskHandlerNames
										// by handler id and fall back to empty strings when the
										// handler is missing from that map.
										Object[] args = new Object[] {
												taskHandlerNames.get(task.getLong("handler_id")) != null
														? taskHandlerNames.get(task.getLong("handler_id"))
																.get("name")
														: "",
												taskHandlerNames.get(task.getLong("handler_id")) != null
														? taskHandlerNames.get(task.getLong("handler_id"))
																.get("number")
														: "",
												FlowRuTaskStatusEnum
														.getFlowRuTaskStatusByCode(task.getString("taskstatus"))
														.getText() };
										String errMessage = customTerminologyDomainService.getCusTerminology(
												ResManager.loadKDString("制定人{0}（{1}）：当前制定任务状态为“{2}”，不支持删除。",
														"FlowHandlerBatchDomainService_25",
														"opmc-pbs-business", args));
										// 判断是否是评估人和处理人流程,是：替换制定人错误信息
										if(HRStringUtils.equals(workFlowType, "2")){
											errMessage = ResManager.loadKDString(
													"评估人{0}（{1}）：其评估任务状态为“{2}”，不支持删除评估人。",
													"FlowHandlerBatchDomainService_26", "opmc-pbs-business", args);
										}else if(HRStringUtils.equals(workFlowType, "3")){
											errMessage = ResManager.loadKDString("处理人“{0}”（{1}）：当前面谈任务状态为“{2}”，不支持删除处理人。","FlowHandlerBatchDomainService_45", "opmc-pbs-business", args);
										}
										retVo.setId(dto.getId());
										retVo.setRoleId(currRole.getLong("id"));
										retVo.setHandlerId(task.getLong("handler_id"));
										retVo.setTaskId(task.getLong("id"));
										retVo.setSucess(false);
										retVo.setErrorMessage(errMessage);
										errorInfos.add(retVo);
										continue;
									}
									// 当前制定任务是否为同类型角色制定人的唯一有效制定人
									if (roleTaskIds.size() < 1) {
										// Raised when no other effective task would remain on this
										// role after the batch removes its handled tasks.
										AssignHandlerVO retVo = new AssignHandlerVO();
										DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
										Object[] args = new Object[] {
												taskHandlerNames.get(task.getLong("handler_id")) != null
														? taskHandlerNames.get(task.getLong("handler_id"))
																.get("name")
														: "",
												taskHandlerNames.get(task.getLong("handler_id")) != null
														? taskHandlerNames.get(task.getLong("handler_id"))
																.get("number")
														: "",
												actEvaObj != null ? actEvaObj.getString("person.name") : "" };
										String errMessage = customTerminologyDomainService.getCusTerminology(
												ResManager.loadKDString(
														"制定人{0}（{1}）：是制定对象“{2}”在当前角色上的唯一有效处理人，不支持删除。",
														"FlowHandlerBatchDomainService_28",
														"opmc-pbs-business", args));
										// 判断是否是评估人和处理人流程,是：替换制定人错误信息
										if(HRStringUtils.equals(workFlowType, "2")){
											errMessage = ResManager.loadKDString(
													"评估人{0}（{1}）：是当前角色对“{2}”进行评估的唯一有效处理人，不支持删除评估人。",
													"FlowHandlerBatchDomainService_29", "opmc-pbs-business", args);
										}else if(HRStringUtils.equals(workFlowType, "3")){
											errMessage = ResManager.loadKDString("{0}（{1}）：“{2}”为当前面谈任务的唯一有效处理人，不支持删除。","FlowHandlerBatchDomainService_44", "opmc-pbs-business", args);
										}
										retVo.setId(dto.getId());
										retVo.setRoleId(currRole.getLong("id"));
										retVo.setHandlerId(task.getLong("handler_id"));
										retVo.setTaskId(task.getLong("id"));
										retVo.setSucess(false);
										retVo.setErrorMessage(errMessage);
										errorInfos.add(retVo);
										continue;
									} else {
										// A passing task is also added to errorInfos with sucess
										// true and an empty message, so callers must filter on the
										// flag. The role id here comes from the DTO, and the task
										// then goes on to expire below.
										AssignHandlerVO retVo = new AssignHandlerVO();
										retVo.setId(dto.getId());
										retVo.setTaskId(task.getLong("id"));
										retVo.setRoleId(dto.getRoleId());
										retVo.setSucess(true);
										retVo.setErrorMessage("");
										errorInfos.add(retVo);
									}
								}
							}
						}
						// On a cross node only roles sharing the current role's setno count as its
						// peers; otherwise every original role of the node does.
						if (node.getBoolean("iscrossnode")) {
							Map<String, List<DynamicObject>> setnoRoleMap = nodeRoleMap
									.get(node.getLong("id"))
									.stream().collect(Collectors.groupingBy(k -> k.getString("setno"),
											Collectors.toList()));
							// needExpriedTaskIdSet is passed as null, so this path relies on
							// operation not being delHandlerCross.
							assembleRoleTaskStatus(proc, currRole, setnoRoleMap.get(currRole.getString("setno")),
									node, task, tasks, roleIdAllTaskMap, null, manualopMap, workflowType, operation);
						} else {
							assembleRoleTaskStatus(proc, currRole, nodeRoleMap.get(node.getLong("id")), node, task,
									tasks, roleIdAllTaskMap, null, manualopMap, workflowType, operation);
						}
					}
				}
				// Node status is set only after all of its handled roles and tasks have been
				// updated.
				assembleNodeStatus(node, currNodeHandleRoles, nodeRoleMap.get(node.getLong("id")));
			});
			// Process status is set from its handled nodes against all of its original nodes.
			assembleProcStatus(proc, currProcHandleNodes, procNodesMap.get(proc.getLong("id")));
		});
		// 待返回的流程数据需要返回
		handleNodes.addAll(Arrays.asList(nodes));
		handleProcs.addAll(Arrays.asList(procs));
	}
	
	/**
	 * Sets one task's status and its role's status from the role's current status and the
	 * operation. needExpriedTaskIdSet is read only for delHandlerCross, because of the
	 * short-circuit and, so it may be null for the other operations.
	 */
	private void assembleRoleTaskStatus(DynamicObject proc, DynamicObject currRole, List<DynamicObject> currNodeRoles,
			DynamicObject node, DynamicObject task, List<DynamicObject> tasks,
			Map<Long, List<DynamicObject>> roleIdAllTaskMap, Set<Long> needExpriedTaskIdSet,
			Map<Long, Boolean> manualopMap, Set<String> workflowType, String operation) {

		// The switch reads the role status before anything is written, so the branch reflects the
		// state prior to this task's change.
		switch (FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(currRole.getString("rolestatus"))) {
		// The role is active. An added task waits, or starts as BE_WAITTING when manualopMap marks
		// the node as manually dispatched, and the role stays RUNNING.
		case RUNNING:
			if (HRStringUtils.equals(operation,"addHandler")) {
				if (isManualopNode(manualopMap, node)) {
					task.set("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
				} else {
					task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
				}
				// 对于特殊流程的执行添加处理。非“跨节点”情况下，非“评估流程”下才可设置相关内容
				if (!node.getBoolean("iscrossnode") && !workflowType.contains("2")) {
					// Indicator-audit handling applies only outside cross nodes and only when no
					// workflow type is "2".
					assembleIndicatorAuditNodeTaskStaus(roleIdAllTaskMap, node, currRole, task);
				}
			}
			if (HRStringUtils.equals(operation,"delHandler")) {
				// A plain delete always expires the task and flags it with isdeleteop.
				task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
				task.set("isdeleteop", true);
			}
			// A cross-node delete expires only the task ids listed in the set and leaves the
			// others as they are.
			if (HRStringUtils.equals(operation,"delHandlerCross") && needExpriedTaskIdSet.contains(task.getLong("id"))) {
				task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
				task.set("isdeleteop", true);
			}
			currRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
			break;
		// The role is not started yet. Added tasks start NOT_ACTIVE so they cannot be acted on
		// early, and the role keeps its status.
		case NOT_ACTIVE:
			if (HRStringUtils.equals(operation,"addHandler")) {
				task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
				// 对于特殊流程的执行添加处理。非“跨节点”情况下，非“评估流程”下才可设置相关内容
				if (!node.getBoolean("iscrossnode") && !workflowType.contains("2")) {
					assembleIndicatorAuditNodeTaskStaus(roleIdAllTaskMap, node, currRole, task);
				}
			}
			if (HRStringUtils.equals(operation,"delHandler")) {
				task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
				task.set("isdeleteop", true);
			}
			if (HRStringUtils.equals(operation,"delHandlerCross") && needExpriedTaskIdSet.contains(task.getLong("id"))) {
				task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
				task.set("isdeleteop", true);
			}
			currRole.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
			break;
		// PENDING is resolved against the remaining tasks. The first check uses true; a cross-node
		// delete of a task outside the expiry set repeats it with false.
		case PENDING:
			boolean isCurrentRoleStatusNormal = isCurrentRoleStatusNormal(currRole, roleIdAllTaskMap, tasks, true);
			// 当前所处的角色判断
			if (isTurntoCurrentRole(currRole, proc)) {
				// The check is recomputed for a cross-node delete when this task is not being
				// expired.
				if (HRStringUtils.equals(operation,"delHandlerCross") && !needExpriedTaskIdSet.contains(task.getLong("id"))) {
					isCurrentRoleStatusNormal = isCurrentRoleStatusNormal(currRole, roleIdAllTaskMap, tasks, false);
				}
				// When the process has reached this role and its tasks are normal, the role
				// becomes RUNNING; otherwise it stays PENDING.
				if (isCurrentRoleStatusNormal) {
					currRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
				} else {
					currRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
				}
				// Added tasks here follow the same waiting or BE_WAITTING rule as in the RUNNING
				// case.
				if (HRStringUtils.equals(operation,"addHandler")) {
					if (isManualopNode(manualopMap, node)) {
						task.set("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
					} else {
						task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
					}
					// 对于特殊流程的执行添加处理。非“跨节点”情况下,非“评估流程”下才可设置相关内容
					if (!node.getBoolean("iscrossnode") && !workflowType.contains("2")) {
						assembleIndicatorAuditNodeTaskStaus(roleIdAllTaskMap, node, currRole, task);
					}
				}
				if (HRStringUtils.equals(operation,"delHandler")) {
					task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
					task.set("isdeleteop", true);
				}
				if (HRStringUtils.equals(operation,"delHandlerCross") && needExpriedTaskIdSet.contains(task.getLong("id"))) {
					task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
					task.set("isdeleteop", true);
				}
			} else {
				// The process has not reached this role yet, so the same recomputation applies for
				// cross-node deletes.
				if (HRStringUtils.equals(operation,"delHandlerCross") && !needExpriedTaskIdSet.contains(task.getLong("id"))) {
					isCurrentRoleStatusNormal = isCurrentRoleStatusNormal(currRole, roleIdAllTaskMap, tasks, false);
				}
				// A normal role that the process has not reached yet becomes NOT_ACTIVE instead of
				// RUNNING; otherwise it stays PENDING.
				if (isCurrentRoleStatusNormal) {
					currRole.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
				} else {
					currRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
				}
				if (HRStringUtils.equals(operation,"addHandler")) {
					// Added tasks stay NOT_ACTIVE until the process reaches the role.
					task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
					// 对于特殊流程的执行添加处理。非“跨节点”情况下,非“评估流程”下才可设置相关内容
					if (!node.getBoolean("iscrossnode") && !workflowType.contains("2")) {
						assembleIndicatorAuditNodeTaskStaus(roleIdAllTaskMap, node, currRole, task);
					}
				}
				if (HRStringUtils.equals(operation,"delHandler")) {
					task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
					task.set("isdeleteop", true);
				}
				if (HRStringUtils.equals(operation,"delHandlerCross") && needExpriedTaskIdSet.contains(task.getLong("id"))) {
					task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
					task.set("isdeleteop", true);
				}
			}
			break;
		// Any other role status leaves both the role and the task unchanged.
		default:
			break;
		}
	}

    /*
     * Private helpers for a batch workflow handler that extends FlowHandlerDomainService. They resolve
     * handler user ids to name and number, load evaluation and interview objects by id into id-keyed
     * maps, map runtime roles to role definition names, and test role, node, proc and task status
     * codes. The assemble methods change status fields on the DynamicObjects they are given, in place:
     * task status on indicator nodes, node status from the node's roles, and proc status from the
     * proc's nodes. The status-set getters build a new HashSet on every call.
     *
     * Helpers that look up handler names and evaluation objects, and that judge and update the status
     * of roles, nodes, procs and tasks in a batch workflow flow.
     */

    /**
     * Maps each user id returned by UserServiceHelper to a map holding "name" and "number".
     * String.valueOf turns a missing value into the text "null". Ids the lookup does not return
     * are simply absent from the result, so callers must allow for a null lookup.
     */
    private Map<Long, Map<String, String>> getHandlerNames(List<Long> handlerIds) {
        Map<Long, Map<String, String>> handlerMap = new HashMap<>(16);
        List<Map<String, Object>> handlers = UserServiceHelper.getUserInfoByID(handlerIds);
        handlers.forEach(handler -> {
            Map<String, String> handlerInfo = HRMapUtils.newHashMap();
            handlerInfo.put("name", String.valueOf(handler.get("name")));
            handlerInfo.put("number", String.valueOf(handler.get("number")));
            handlerMap.put((Long) handler.get("id"), handlerInfo);
        });
        return handlerMap;
    }

    /**
     * Same result as getHandlerNames, but takes a Set, so duplicate handler ids are already
     * collapsed before the lookup.
     */
    private Map<Long, Map<String, String>> getTaskHandlerNames(Set<Long> taskHandlers) {
        Map<Long, Map<String, String>> handlerMap = new HashMap<>(16);
        List<Map<String, Object>> handlers =
                UserServiceHelper.getUserInfoByID(taskHandlers.stream().collect(Collectors.toList()));
        handlers.stream().forEach(handler -> {
            Map<String, String> handlerInfo = HRMapUtils.newHashMap();
            handlerInfo.put("name", String.valueOf(handler.get("name")));
            handlerInfo.put("number", String.valueOf(handler.get("number")));
            handlerMap.put((Long) handler.get("id"), handlerInfo);
        });
        return handlerMap;
    }

    /**
     * Loads interview objects by id through the EPA service and keys them by their "id".
     * Collectors.toMap throws IllegalStateException if the service returns two objects with the
     * same id.
     */
    private Map<Long, DynamicObject> getInterviewObjByPks(Set<Long> interObjs) {
        IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
        DynamicObject[] interViewObjs =
                iepaActevalobjService.getInterviewobjArrayById(interObjs.stream().collect(Collectors.toList()));
        Map<Long, DynamicObject> interViewObjOp =
                Arrays.stream(interViewObjs).collect(Collectors.toMap((a -> a.getLong("id")), v -> v));
        return interViewObjOp;
    }

    /**
     * Same pattern as getInterviewObjByPks, but for activity evaluation objects through
     * getActevalobjArrayById. The same duplicate-id rule applies.
     */
    private Map<Long, DynamicObject> getActevalObjByPks(Set<Long> actevaObjs) {
        IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
        DynamicObject[] actEvaObjs =
                iepaActevalobjService.getActevalobjArrayById(actevaObjs.stream().collect(Collectors.toList()));
        Map<Long, DynamicObject> actEvaObjOp =
                Arrays.stream(actEvaObjs).collect(Collectors.toMap((a -> a.getLong("id")), v -> v));
        return actEvaObjOp;
    }

    /**
     * Two-step lookup. It queries role definitions by each role's flowdefrole_id and maps
     * definition id to rolename, then re-keys by runtime role id. For example, runtime role 11
     * with flowdefrole_id 3, where definition 3 is named "R", yields 11 -> "R". Empty or null
     * input returns an immutable empty map without querying.
     */
    private Map<Long, String> getRoleDefOp(Collection<DynamicObject> roles) {
        if (CollectionUtils.isEmpty(roles)) {
            return Collections.emptyMap();
        }
        List<Long> roleDefIds =
                roles.stream().map(r -> r.getLong("flowdefrole_id")).collect(Collectors.toList());
        FlowDefRoleEntityService flowDefRoleEntityService = new FlowDefRoleEntityService();
        DynamicObject[] roleDefs =
                flowDefRoleEntityService.queryRoleDefByPks(roleDefIds.stream().toArray(Long[]::new));
        Map<Long, String> roleDefOp =
                Arrays.stream(roleDefs).collect(Collectors.toMap((k -> k.getLong("id")), v -> v.getString("rolename")));
        return roles.stream().collect(Collectors.toMap((k -> k.getLong("id")),
                v -> roleDefOp.get(v.getLong("flowdefrole_id"))));
    }

    /**
     * True when the proc's entryentity rows reference currRole through ruroleid, i.e. the role is
     * one of the proc's current roles.
     */
    private boolean isTurntoCurrentRole(DynamicObject currRole, DynamicObject proc) {
        DynamicObjectCollection entrys = proc.getDynamicObjectCollection("entryentity");
        Set<Long> currRoleIdSet = entrys.stream().map(e -> e.getDynamicObject("ruroleid").getLong("id"))
                .collect(Collectors.toSet());
        return currRoleIdSet.contains(currRole.getLong("id"));
    }

    /**
     * A role counts as normal only when it has no blocking task left. Blocking tasks are its
     * PENDING tasks plus any hand-up cooperation tasks that FlowRuTaskEntityService reports. The
     * role's id must be a key in roleIdAllTaskMap.
     */
    private boolean isCurrentRoleStatusNormal(DynamicObject currRole, Map<Long, List<DynamicObject>> roleIdAllTaskMap,
            List<DynamicObject> tasks, boolean isNeedRemove) {
        List<DynamicObject> currRoleTasks = roleIdAllTaskMap.get(currRole.getLong("id"));
        // PENDING ids from the tasks being handled now. Id 0 is skipped, so tasks without an
        // assigned id never cancel anything out below.
        Set<Long> pendingTaskIds = tasks.stream().map(e -> {
            if (0 != e.getLong("id") && HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(),
                    e.getString("taskstatus"))) {
                return e.getLong("id");
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<Long> pendingRoleTaskIds = currRoleTasks.stream().map(e -> {
            if (HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), e.getString("taskstatus"))) {
                return e.getLong("id");
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toSet());
        // Example: the role has pending tasks {5, 7} and the handled tasks contain pending 5. With
        // isNeedRemove, {7} remains and the method returns false. Without it, both stay.
        if (isNeedRemove) {
            pendingRoleTaskIds.removeAll(pendingTaskIds);
        }
        // Hand-up cooperation tasks are added after the removal step, so isNeedRemove can never
        // cancel them.
        Map<Long, List<Long>> pendingRoleMap = new FlowRuTaskEntityService()
                .judgeHasHandUpCoopTask(Collections.singletonList(currRole.getLong("id")));
        if (null != pendingRoleMap
                && !CollectionUtils.isEmpty(pendingRoleMap.get(currRole.getLong("id")))) {
            pendingRoleTaskIds.addAll(pendingRoleMap.get(currRole.getLong("id")));
        }
        return pendingRoleTaskIds.size() > 0 ? Boolean.FALSE : Boolean.TRUE;
    }

    private boolean isManualopNode(Map<Long, Boolean> manualopMap, DynamicObject node) {
        // Unboxes the map value, so every node id passed here must be a key in manualopMap.
        return manualopMap.get(node.getLong("id"));
    }

    /**
     * True when no role is PENDING; an empty role list also yields true.
     */
    private boolean isCurrentNodeStatusNormal(List<DynamicObject> currNodeRoles) {
        long abnormalRoleCount = currNodeRoles.stream().filter(
                        role -> HRStringUtils.equals(FlowRuRoleStatusEnum.PENDING.getCode(), role.getString("rolestatus")))
                .count();
        return abnormalRoleCount > 0 ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * True when no node is PENDING; an empty array yields true, so a proc with no nodes can leave
     * PENDING.
     */
    private boolean isProcStatusNormal(DynamicObject[] procNodes) {
        return Arrays
                .stream(procNodes).filter(
                        node -> HRStringUtils.equals(FlowRuNodeStatusEnum.PENDING.getCode(), node.getString("nodestatus")))
                .count() > 0 ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * True only when every role is NOT_ACTIVE; for an empty list the count 0 equals size 0, so it
     * yields true.
     */
    private boolean isCurrentNodeStatusNoActive(List<DynamicObject> currNodeRoles) {
        return currNodeRoles.size() == currNodeRoles.stream().filter(
                        role -> HRStringUtils.equals(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), role.getString("rolestatus")))
                .count() ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Positive when the handler already has a proceed or rollback task counted by the entity
     * service in this proc. This drives the same-auditor skip.
     */
    private boolean isTaskJump(Long procId, Long handler) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        return flowRuTaskEntityService.countAuditNodeHandlerProceedOrRollBackTasks(procId, handler) > 0 ? Boolean.TRUE
                : Boolean.FALSE;
    }

    // 相同审核人审核跳过及保证一个审核任务只有一个处理结果
    private void assembleIndicatorAuditNodeTaskStaus(Map<Long, List<DynamicObject>> roleIdAllTaskMap,
            DynamicObject node, DynamicObject currRole, DynamicObject task) {
        // roleIdAllTaskMap must contain currRole's id; the role's PROCESSED tasks decide whether
        // this task is expired.
        if (indicatorWorkflowFlowOutNodeType.contains(node.getLong("flownodedef.nodetype.id"))
                && roleIdAllTaskMap.get(currRole.getLong("id")).stream()
                        .filter(e -> HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(),
                                e.getString("taskstatus")))
                        .count() > 0) {
            task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
        }
        if (NodeTypeConstants.INDICATOR_AUDIT.equals(node.getLong("flownodedef.nodetype.id"))) {
            // The role definition's outflow code picks the rule. FIRST_SUBMIT expires the task
            // once any sibling task is processed. SET_OUT_NUM expires it once processed tasks
            // reach flowdefrole.minnum; e.g. with minnum 2, two processed tasks expire the rest.
            // Other codes leave the task as is.
            switch (FlowDefRoleOutEnum.getOutEnumByCode(currRole.getString("flowdefrole.outflow"))) {
                case FIRST_SUBMIT:
                    if (roleIdAllTaskMap.get(currRole.getLong("id")).stream().filter(e -> HRStringUtils
                            .equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), e.getString("taskstatus")))
                            .count() > 0) {
                        task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    }
                    break;
                case SET_OUT_NUM:
                    if (roleIdAllTaskMap.get(currRole.getLong("id")).stream().filter(e -> HRStringUtils
                            .equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), e.getString("taskstatus")))
                            .count() >= currRole.getInt("flowdefrole.minnum")) {
                        task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    }
                    break;
                default:
                    break;
            }
            // Runs after the outflow rules, so a same-auditor skip overrides EXPIRED with
            // PROCESSED. When handler.id reads 0, the plain handler field is used as the user id.
            if (node.getBoolean("flownodedef.sameauditjump")
                    && isTaskJump(node.getLong("flowruproc_id"), task.getLong("handler.id") == 0
                            ? task.getLong("handler") : task.getLong("handler.id"))) {
                task.set("taskstatus", FlowRuTaskStatusEnum.PROCESSED.getCode());
            }
        }
    }

    /**
     * Swaps each role in currNodeRoles for the same-id object in currNodeHandleRoles, which
     * mutates the caller's list, then recomputes the node status from the merged list. Duplicate
     * ids in currNodeHandleRoles make toMap throw.
     */
    private void assembleNodeStatus(DynamicObject node, List<DynamicObject> currNodeHandleRoles,
            List<DynamicObject> currNodeRoles) {
        Set<Long> currNodeHandleRoleIds = currNodeHandleRoles.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> currNodeHandleRoleMap =
                currNodeHandleRoles.stream().collect(Collectors.toMap((k -> k.getLong("id")), v -> v));
        List<DynamicObject> delList = new ArrayList<>();
        List<DynamicObject> addList = new ArrayList<>();
        currNodeRoles.stream().forEach(r -> {
            if (currNodeHandleRoleIds.contains(r.getLong("id"))) {
                delList.add(r);
                addList.add(currNodeHandleRoleMap.get(r.getLong("id")));
            }
        });
        // Removing and re-adding moves the replaced roles to the end of the list; the status
        // checks below do not depend on order.
        currNodeRoles.removeAll(delList);
        currNodeRoles.addAll(addList);
        // PENDING becomes RUNNING when no role is pending, then NOT_ACTIVE if every role is not
        // active. NOT_ACTIVE becomes RUNNING when no role is pending and at least one is active,
        // or returns to PENDING when any role is pending. Every other status is left unchanged.
        switch (FlowRuNodeStatusEnum.getFlowRuNodeStatusByCode(node.getString("nodestatus"))) {
            case PENDING:
                if (isCurrentNodeStatusNormal(currNodeRoles)) {
                    node.set("nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                    if (isCurrentNodeStatusNoActive(currNodeRoles)) {
                        node.set("nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
                    }
                }
                break;
            case NOT_ACTIVE:
                if (isCurrentNodeStatusNormal(currNodeRoles)) {
                    if (!isCurrentNodeStatusNoActive(currNodeRoles)) {
                        node.set("nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                    }
                } else {
                    node.set("nodestatus", FlowRuNodeStatusEnum.PENDING.getCode());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same merge as assembleNodeStatus, applied to nodes, and it mutates the caller's
     * currProcNodes. Only a PENDING proc changes, moving to RUNNING once no node is pending; a
     * proc is never moved back to PENDING here.
     */
    private void assembleProcStatus(DynamicObject proc, List<DynamicObject> currProcHandleNodes,
            List<DynamicObject> currProcNodes) {
        Set<Long> currProcHandleNodeIds = currProcHandleNodes.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> currProcHandleNodeMap =
                currProcHandleNodes.stream().collect(Collectors.toMap((k -> k.getLong("id")), v -> v));
        List<DynamicObject> delList = new ArrayList<>();
        List<DynamicObject> addList = new ArrayList<>();
        currProcNodes.stream().forEach(r -> {
            if (currProcHandleNodeIds.contains(r.getLong("id"))) {
                delList.add(r);
                addList.add(currProcHandleNodeMap.get(r.getLong("id")));
            }
        });
        currProcNodes.removeAll(delList);
        currProcNodes.addAll(addList);
        switch (FlowRuProcStatusEnum.getFlowRuProcStatusByCode(proc.getString("procstatus"))) {
            case PENDING:
                if (isProcStatusNormal(currProcNodes.stream().toArray(DynamicObject[]::new))) {
                    proc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                }
                break;
            default:
                break;
        }
    }

    // 有效的任务状态
    private HashSet<String> getValidTaskStatus() {
        // A new mutable set is built on each call, so a caller may add or remove codes without
        // affecting later calls.
        return new HashSet<>(Arrays.asList(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(),
                FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(),
                FlowRuTaskStatusEnum.BE_WAITTING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(),
                FlowRuTaskStatusEnum.RETURNED.getCode(), FlowRuTaskStatusEnum.REJECTED.getCode()));
    }

    // 可用的角色状态
    private HashSet<String> getCanRoleStatus() {
        // RUNNING, PENDING and NOT_ACTIVE role codes.
        return new HashSet<>(Arrays.asList(FlowRuRoleStatusEnum.RUNNING.getCode(),
                FlowRuRoleStatusEnum.PENDING.getCode(), FlowRuRoleStatusEnum.NOT_ACTIVE.getCode()));
    }

    // 非删除任务状态
    private HashSet<String> getNotDeleteTaskStatus() {
        // PROCESSED and RETURNED are the task codes kept when tasks are deleted.
        return new HashSet<>(
                Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
    }

    // 不可修改任务状态
    private HashSet<String> getNotModifyTaskStatus() {
        // Includes EXPIRED and REJECTED as well as PROCESSED and RETURNED. Unlike
        // getValidTaskStatus, it counts EXPIRED and excludes the in-progress codes.
        return new HashSet<>(
                Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.EXPIRED.getCode(),
                        FlowRuTaskStatusEnum.REJECTED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
    }

    // 异常任务状态
    private HashSet<String> getUnNormalTaskStatus() {
        // PENDING counts as abnormal here alongside EXPIRED and REJECTED, although it is absent
        // from getValidTaskStatus.
        return new HashSet<>(Arrays.asList(FlowRuTaskStatusEnum.EXPIRED.getCode(),
                FlowRuTaskStatusEnum.REJECTED.getCode(), FlowRuTaskStatusEnum.PENDING.getCode()));
    }

    /**
     * Node status codes FINISHED and EXPIRED, the nodes that can no longer run.
     */
    private HashSet<String> getCanNotRunNodeStatus() {
        return new HashSet<>(Arrays.asList(FlowRuNodeStatusEnum.FINISHED.getCode(),
                FlowRuNodeStatusEnum.EXPIRED.getCode()));
    }

    // 可运行过程状态
    private HashSet<String> getCanRunProcStatus() {
        // RUNNING and PENDING procs; PENDING is accepted too, matching assembleProcStatus, which
        // can still promote it.
        return new HashSet<>(
                Arrays.asList(FlowRuProcStatusEnum.RUNNING.getCode(), FlowRuProcStatusEnum.PENDING.getCode()));
    }

    // 可运行角色状态
    private HashSet<String> getCanRunRoleStatus() {
        // Narrower than getCanRoleStatus: only RUNNING roles may run, not PENDING or NOT_ACTIVE
        // ones.
        return new HashSet<>(Collections.singletonList(FlowRuRoleStatusEnum.RUNNING.getCode()));
    }

    /*
     * Validates batch requests to change or add the handlers of workflow role tasks, and collects the
     * task objects to save. Each task or role is checked in a fixed order: co-task first, then role
     * status against getCanRoleStatus(), then task status. Each failure adds an AssignHandlerVO with
     * success false to the shared errorInfos list. Requests that pass go to the helpers for
     * existing tasks, and handlers that have no task yet get new tasks from FlowRuTaskEntityService.
     * The cross-task path groups requests by role and tags each new task with the indicators that
     * asked for its handler.
     */

	/**
	 * Each task id must map to a DTO in handlerParamDTOMap, and that DTO's role id must be in
	 * roleIdMap, because both are dereferenced without null checks. Blocked DTOs are taken out of
	 * modifyHandlerDtos, so the caller's list ends up holding only the requests that passed.
	 */
	private List<DynamicObject> getModifyHandlerTasks(Map<Long, AssignHandlerParamDTO> handlerParamDTOMap,
			List<AssignHandlerParamDTO> modifyHandlerDtos, DynamicObject[] handleTasks,
			Map<Long, DynamicObject> roleIdMap, Map<Long, List<DynamicObject>> roleIdAllTaskMap,
			Map<Long, DynamicObject> roleActevalObjOp, Map<Long, String> roleDefOp,
			Map<Long, Map<String, String>> handlerNames, Map<Long, Map<String, String>> taskHandlerNames,
			List<AssignHandlerVO> errorInfos) {
		List<DynamicObject> retHandlerTask = new ArrayList<DynamicObject>();
		// Failing DTOs are gathered here and removed only after the loop, so
		// modifyHandlerExistTasks still receives the full modifyHandlerDtos list on every
		// iteration.
		List<AssignHandlerParamDTO> delTaskDtos = new ArrayList<AssignHandlerParamDTO>();
		CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
		for (DynamicObject task : handleTasks) {
			AssignHandlerParamDTO dto = handlerParamDTOMap.get(task.getLong("id"));
			String workFlowType = dto.getWorkFlowType();
			// Copying into a set merges repeated handler ids and gives cheap membership tests for
			// the new-task filter below.
			Set<Long> handlerIdSet = new HashSet<>(dto.getHandlerIds());
			DynamicObject role = roleIdMap.get(dto.getRoleId());

			// The co-task check comes before the role check, so a co-task on a blocked role
			// reports only the co-task message. Its handler name is looked up by "handler.id".
			if (task.getBoolean("iscotask")) { // 协办任务不可操作
				Object[] args = {
						taskHandlerNames.get(task.getLong("handler.id")).get("name"),
						taskHandlerNames.get(task.getLong("handler.id")).get("number"),
						FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"))
								.getText() };
				// 只给出错误信息
				checkCoTask(args, errorInfos, task, dto, delTaskDtos);
			} else {
				// The role check comes before the task-status check, so a blocked role hides any
				// task-status problem on the same row.
				if (!getCanRoleStatus().contains(role.getString("rolestatus"))) { // 角色是非正常状态，无法操作
					AssignHandlerVO retVo = new AssignHandlerVO();
					DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
					// When no evaluated object is found, the name and number fall back to empty
					// strings, so message building still completes.
					Object[] args = { actEvaObj != null ? actEvaObj.getString("person.name") : "",
							actEvaObj != null ? actEvaObj.getString("person.number") : "",
							roleDefOp.get(role.getLong("id")),
							FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(role.getString("rolestatus"))
									.getText() };

					// Only the default message is passed through custom terminology. The types "2"
					// and "3" overwrite it with strings loaded directly, and those skip that
					// conversion.
					String errMessage = customTerminologyDomainService.getCusTerminology(ResManager
							.loadKDString("{0}（{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持调整制定人。",
									"FlowHandlerBatchDomainService_30", "opmc-pbs-business", args));
					if (HRStringUtils.equals(workFlowType, "2")) {
						errMessage = ResManager.loadKDString("{0}（{1}）：当前节点下的角色“{2}”状态为“{3}”，不支持修改评估人。",
								"FlowHandlerBatchDomainService_31", "opmc-pbs-business", args);
					}
					if (HRStringUtils.equals(workFlowType, "3")) {
						errMessage = ResManager.loadKDString("{0}（{1}）：当前节点下的角色“{2}”状态为“{3}”，不支持调整处理人。",
								"FlowHandlerBatchDomainService_32", "opmc-pbs-business", args);
					}
					retVo.setId(dto.getId());
					retVo.setRoleId(dto.getRoleId());
					retVo.setSucess(Boolean.FALSE);
					retVo.setErrorMessage(errMessage);
					retVo.setTaskId(dto.getTaskId());
					errorInfos.add(retVo);
					delTaskDtos.add(dto);
				} else if (getNotModifyTaskStatus().contains(task.getString("taskstatus"))) { // 行记录任务是非正常状态，无法操作
					// Task statuses in getNotModifyTaskStatus() block the change. The rejected
					// status gets its own message, which names the handler; every other blocked
					// status prints its status text instead.
					AssignHandlerVO retVo = new AssignHandlerVO();
					String errMessage = "";

					if (HRStringUtils.equals(FlowRuTaskStatusEnum.REJECTED.getCode(),
							task.getString("taskstatus"))) {// 已拒绝
						DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
						Object[] args = {
								actEvaObj != null ? actEvaObj.getString("person.name") : "",
								actEvaObj != null ? actEvaObj.getString("person.number") : "",
								taskHandlerNames.get(task.getLong("handler.id")).get("name") };
						errMessage = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString(
								"{0}（工号：{1}）：{2}任务状态为“已拒绝”，无法调整评估人。", "FlowHandlerBatchDomainService_33",
								"opmc-pbs-business", args));
						if (HRStringUtils.equals(workFlowType, "2")) {
							errMessage = ResManager.loadKDString(
									"{0}（{1}）：制定人“{2}”的任务状态为“已拒绝”，无法调整制定人。",
									"FlowHandlerBatchDomainService_34", "opmc-pbs-business", args);

						}
						if (HRStringUtils.equals(workFlowType, "3")) {
							errMessage = ResManager.loadKDString(
									"{0}（工号：{1}）：{2}任务状态为“已拒绝”，无法调整处理人。",
									"FlowHandlerBatchDomainService_35", "opmc-pbs-business", args);
						}

					} else {// 其他非正常
						Object[] args = {
								taskHandlerNames.get(task.getLong("handler.id")).get("name"),
								taskHandlerNames.get(task.getLong("handler.id")).get("number"),
								FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"))
										.getText() };
						errMessage = customTerminologyDomainService.getCusTerminology(ResManager
								.loadKDString("制定人{0}（{1}）：当前制定任务状态为“{2}”，不支持调整。",
										"FlowHandlerBatchDomainService_36", "opmc-pbs-business", args));
						if (HRStringUtils.equals(workFlowType, "2")) { // 评估
							errMessage = ResManager.loadKDString(
									"{0}（{1}）：当前评估任务状态为“{2}”，不支持调整评估人。",
									"FlowHandlerBatchDomainService_37", "opmc-pbs-business", args);
						}
						if (HRStringUtils.equals(workFlowType, "3")) { // 面谈
							errMessage = ResManager.loadKDString(
									"处理人{0}（{1}）：当前面谈任务状态为“{2}”，不支持修改处理人。",
									"FlowHandlerBatchDomainService_38", "opmc-pbs-business", args);
						}
					}
					retVo.setId(dto.getId());
					retVo.setRoleId(dto.getRoleId());
					// Unlike the role-status error, this record carries the handler id, because
					// the failure belongs to a single task.
					retVo.setHandlerId(task.getLong("handler.id"));
					retVo.setTaskId(dto.getTaskId());
					retVo.setSucess(Boolean.FALSE);
					retVo.setErrorMessage(errMessage);
					errorInfos.add(retVo);
					delTaskDtos.add(dto);
				} else { // 角色和行记录都是可以操作的
					// All tasks of the role are passed in, not just this one, so the requested
					// handler set is compared against every handler already on the role.
					List<DynamicObject> aTasks = roleIdAllTaskMap.get(role.getLong("id"));
					retHandlerTask.addAll(modifyHandlerExistTasks(aTasks, handlerIdSet, roleActevalObjOp, roleDefOp,
							dto, modifyHandlerDtos, role, handlerNames, errorInfos));
					// 存量只有A、B，调入C，需要新增一个C的任务，在此处理
					Set<Long> hasTaskHandlers = aTasks.stream().map(e -> e.getLong("handler_id"))
							.collect(Collectors.toSet());
					// Example: the role has tasks for A and B, and the request asks for {B, C}.
					// The existing tasks go through modifyHandlerExistTasks, and this filter
					// yields [C], so exactly one new task is created, for C.
					List<Long> noTaskHanders = handlerIdSet.stream()
							.filter(e -> !hasTaskHandlers.contains(e)).collect(Collectors.toList());
					FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
					List<DynamicObject> tasks = flowRuTaskEntityService.generateTaskByRuRole(role,
							noTaskHanders, false);
					retHandlerTask.addAll(tasks);
				}
			}
		}
		if (!CollectionUtils.isEmpty(delTaskDtos)) {
			modifyHandlerDtos.removeAll(delTaskDtos);
		}
		return retHandlerTask;
	}

	/**
	 * Builds a single failure record for a co-task. When delTaskDtos is null, as in the cross-task
	 * path, only the message is produced and the DTO stays in its list.
	 */
	private void checkCoTask(Object[] args, List<AssignHandlerVO> errorInfos, DynamicObject task,
			AssignHandlerParamDTO dto, List<AssignHandlerParamDTO> delTaskDtos) {
		AssignHandlerVO retVo = new AssignHandlerVO();
		CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
		String errMessage = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString(
				"评估人“{0}”（{1}）处理的任务为协办任务，请使用“设置协办人”调整。", "FlowHandlerBatchDomainService_17",
				"opmc-pbs-business", args));

		retVo.setId(dto.getId());
		retVo.setRoleId(dto.getRoleId());
		retVo.setHandlerId(task.getLong("handler.id"));
		retVo.setTaskId(dto.getTaskId());
		retVo.setSucess(Boolean.FALSE);
		retVo.setErrorMessage(errMessage);
		errorInfos.add(retVo);
		if (delTaskDtos != null) {
			delTaskDtos.add(dto);
		}
	}

	/**
	 * DTOs are keyed by role id here, so each role carries one request. The add flow has no type
	 * "3" variant, so that type keeps the default message.
	 */
	private List<DynamicObject> getAddHandlerTasks(Map<Long, AssignHandlerParamDTO> handlerParamDTOMap,
			DynamicObject[] roles, Map<Long, List<DynamicObject>> roleIdTaskMap,
			Map<Long, DynamicObject> roleActevalObjOp, Map<Long, String> roleDefOp,
			Map<Long, Map<String, String>> handlerNames, List<AssignHandlerVO> errorInfos) {
		List<DynamicObject> retHandlerTask = new ArrayList<DynamicObject>();
		CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
		for (DynamicObject role : roles) {
			AssignHandlerParamDTO dto = handlerParamDTOMap.get(role.getLong("id"));
			Set<Long> handlerIdSet = new HashSet<>(dto.getHandlerIds());
			if (!getCanRoleStatus().contains(role.getString("rolestatus"))) { // 角色是非正常状态，无法操作
				AssignHandlerVO retVo = new AssignHandlerVO();
				DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
				Object[] args = { actEvaObj != null ? actEvaObj.getString("person.name") : "",
						actEvaObj != null ? actEvaObj.getString("person.number") : "",
						roleDefOp.get(role.getLong("id")),
						FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(role.getString("rolestatus"))
								.getText() };

				String errMessage = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString(
						"评估人“{0}”（{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持添加制定人。",
						"FlowHandlerBatchDomainService_39", "opmc-pbs-business", args));
				if (HRStringUtils.equals(dto.getWorkFlowType(), "2")) {
					errMessage = ResManager.loadKDString("{0}（{1}）：当前节点下的角色“{2}”状态为“{3}”，不支持添加评估人。",
							"FlowHandlerBatchDomainService_40", "opmc-pbs-business", args);
				}
				// The record has no task id or handler id, because adding works per role rather
				// than per task.
				retVo.setRoleId(dto.getRoleId());
				retVo.setId(dto.getId());
				retVo.setSucess(Boolean.FALSE);
				retVo.setErrorMessage(errMessage);
				errorInfos.add(retVo);
			} else { // 角色和行记录都是可以操作的
				List<DynamicObject> aTasks = roleIdTaskMap.get(role.getLong("id"));
				FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
				// When a role has no tasks, every requested handler gets a new task, taken
				// straight from the DTO's list.
				if (CollectionUtils.isEmpty(aTasks)) { // 该角色没有任务，全部都是新增
					List<DynamicObject> tasks = flowRuTaskEntityService.generateTaskByRuRole(role, dto.getHandlerIds(),
							false);
					retHandlerTask.addAll(tasks);
				} else {
					retHandlerTask.addAll(addHandlerExistTasks(aTasks, handlerIdSet, roleActevalObjOp, roleDefOp, dto,
							role, handlerNames, errorInfos));
					// 存量只有A、B，调入C，需要新增一个C的任务，在此处理
					Set<Long> hasTaskHandlers = aTasks.stream().map(e -> e.getLong("handler_id"))
							.collect(Collectors.toSet());
					// As in the modify path, handlers already holding a task on this role go to
					// addHandlerExistTasks, and only the remaining handlers get new tasks.
					List<Long> noTaskHanders = handlerIdSet.stream()
							.filter(e -> !hasTaskHandlers.contains(e)).collect(Collectors.toList());
					List<DynamicObject> tasks = flowRuTaskEntityService.generateTaskByRuRole(role,
							noTaskHanders, false);
					retHandlerTask.addAll(tasks);
				}
			}
		}
		return retHandlerTask;
	}

	/**
	 * Each roleDtoMap entry holds the indicator-level DTOs for one role, and its key also selects
	 * that role's tasks from roleIdTaskMap. Handlers from all passing DTOs are merged, so each
	 * missing handler gets one cross task per role rather than one per indicator.
	 */
	private List<CrossTaskHandleVo> getAddHandlerCrossTasks(Map<Long, List<AssignHandlerParamDTO>> roleDtoMap,
			Map<Long, List<DynamicObject>> roleIdTaskMap, Map<Long, List<DynamicObject>> indIdTasksMap,
			Map<Long, DynamicObject> roleIdMap, Map<Long, DynamicObject> roleActevalObjOp,
			Map<Long, String> roleDefOp, List<AssignHandlerVO> errorInfos) {
		List<CrossTaskHandleVo> retHandlerTask = new ArrayList<>(10);
		for (Map.Entry<Long, List<AssignHandlerParamDTO>> entry : roleDtoMap.entrySet()) {
			// currRole is reassigned for every DTO, and after the loop it holds the last DTO's
			// role. That role is then used for the new tasks, so the DTOs in one entry are
			// expected to share a role.
			DynamicObject currRole = null;
			List<DynamicObject> handleTasks = roleIdTaskMap.get(entry.getKey());
			Map<Long, Set<Long>> indTaskIdSetMap = new HashMap<>(16);
			Set<Long> unionHandlerSet = new HashSet<>(16);
			CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
			for (AssignHandlerParamDTO dto : entry.getValue()) {
				currRole = roleIdMap.get(dto.getRoleId());
				// A task id that is not found among the role's tasks yields null, and that DTO
				// continues to the role-status check.
				if (null != dto.getTaskId()) {
					DynamicObject task = (DynamicObject) handleTasks.stream()
							.filter(htask -> htask.getLong("id") == dto.getTaskId().longValue())
							.findFirst()
							.orElse(null);
					if (null != task && task.getBoolean("iscotask")) { // 如果是协办任务，则不允许调整
						Object[] args = getArgs(roleActevalObjOp, dto);
						// 只是获取提示信息不删除dto
						checkCoTask(args, errorInfos, task, dto, null);
						// A skipped co-task DTO adds no handlers and no indicator entry, but it
						// stays in entry.getValue(), which is handed on to the calls below.
						continue;
					}
				}
				// This record also carries the indicator id, so the caller can tell which
				// indicator of the role failed.
				if (!getCanRoleStatus().contains(currRole.getString("rolestatus"))) { // 角色是非正常状态，无法操作
					AssignHandlerVO retVo = new AssignHandlerVO();
					DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
					Object[] args = { actEvaObj != null ? actEvaObj.getString("person.name") : "",
							actEvaObj != null ? actEvaObj.getString("person.number") : "",
							roleDefOp.get(currRole.getLong("id")),
							FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(currRole.getString("rolestatus"))
									.getText() };

					String errMessage = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString(
							"评估人“{0}”（{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持添加制定人。",
							"FlowHandlerBatchDomainService_39", "opmc-pbs-business", args));
					if (HRStringUtils.equals(dto.getWorkFlowType(), "2")) {
						errMessage = ResManager.loadKDString("{0}（{1}）：当前节点下的角色“{2}”状态为“{3}”，不支持添加评估人。",
								"FlowHandlerBatchDomainService_40", "opmc-pbs-business", args);
					}
					retVo.setId(dto.getId());
					retVo.setRoleId(dto.getRoleId());
					retVo.setSucess(Boolean.FALSE);
					retVo.setErrorMessage(errMessage);
					retVo.setIndicatorId(dto.getIndicatorId());
					errorInfos.add(retVo);
				} else { // 角色和行记录都是可以操作的
					// Maps the indicator to the rutask_id values of its current tasks, which lets
					// addHandlerCrossExistTasks see which role tasks already link to that
					// indicator.
					List<DynamicObject> indTasks = indIdTasksMap.get(dto.getIndicatorId());
					indTaskIdSetMap.put(dto.getIndicatorId(), indTasks.stream()
							.map(e -> e.getLong("rutask_id")).collect(Collectors.toSet()));
					unionHandlerSet.addAll(dto.getHandlerIds());
				}
			}

			// If every DTO failed, unionHandlerSet stays empty and no new tasks are built.
			// Existing tasks are still passed to addHandlerCrossExistTasks with the full DTO list.
			retHandlerTask.addAll(addHandlerCrossExistTasks(handleTasks, entry.getValue(), currRole, indTaskIdSetMap,
					errorInfos));
			// 存量只有A、B，调入C，需要新增一个C的任务，在此处理
			Set<Long> hasTaskHandlers = handleTasks.stream().map(e -> e.getLong("handler_id"))
					.collect(Collectors.toSet());
			// Example: the role has a task for A, DTO 1 asks for {A, B} on indicator 1, and DTO 2
			// asks for {B, C} on indicator 2. The union is {A, B, C}, and new tasks are created
			// for B and C only.
			List<Long> noTaskHanders = unionHandlerSet.stream().filter(e -> !hasTaskHandlers.contains(e))
					.collect(Collectors.toList());

			FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
			List<DynamicObject> newTasks = flowRuTaskEntityService.generateCrossTaskByRuRole(currRole, noTaskHanders,
					false);
			retHandlerTask.addAll(assembleNewCrossTaskHandleVos(entry.getValue(), newTasks));
		}
		return retHandlerTask;
	}

	/**
	 * For each new task, collects the indicators of every DTO whose handler list contains the
	 * task's "handler". Continuing the example, B gets {1, 2} and C gets {2}.
	 */
	private List<CrossTaskHandleVo> assembleNewCrossTaskHandleVos(List<AssignHandlerParamDTO> dtos,
			List<DynamicObject> newTasks) {
		List<CrossTaskHandleVo> retHandleCrossTaskHandleVos = new ArrayList<>();
		newTasks.stream().forEach(task -> {
			Set<Long> taskNeedAddIndSet = new HashSet<>(16);
			dtos.stream().forEach(dto -> {
				if (dto.getHandlerIds().contains(task.getLong("handler"))) {
					taskNeedAddIndSet.add(dto.getIndicatorId());
				}
			});
			// Every VO takes the first DTO's evaluated object, so the group is expected to share
			// one. dtos.get(0) is read only when there is at least one new task.
			retHandleCrossTaskHandleVos
					.add(CrossTaskHandleVo.newInstance(task, taskNeedAddIndSet, dtos.get(0).getActevaObj()));
		});
		return retHandleCrossTaskHandleVos;
	}

    /*
     * Decides, per runtime flow role, which handlers' cross tasks are reused and which handlers get a
     * new cross task when handler assignments change in a batch. getModifyHandlerCrossTasks groups
     * parameters by task and rejects co-tasks and roles whose status forbids changes. It then builds
     * an indicator-to-task-id map, passes handlers that already hold tasks to
     * modifyHandlerCrossExistTasks, and generates tasks for the rest. Every method shares two mutable
     * lists owned by the caller. errorInfos collects both failure and success results. The parameter
     * list loses settled or rejected entries so later steps skip them.
     *
     * getCanRoleStatus, getValidTaskStatus, checkCoTask and assembleNewCrossTaskHandleVos are
     * declared elsewhere in this class; only the batch paths are defined here.
     */

	/**
	 * Each taskDtoMap key is a task id whose task must be in taskIdMap and whose role must be in
	 * roleIdMap. roleIdTaskMap must list that role's tasks, or the lookups below throw. dtos is
	 * changed in place.
	 */
	private List<CrossTaskHandleVo> getModifyHandlerCrossTasks(List<AssignHandlerParamDTO> dtos, Map<Long, List<AssignHandlerParamDTO>> taskDtoMap, Map<Long, List<DynamicObject>> roleIdTaskMap,
															   Map<Long, DynamicObject> taskIdMap, Map<Long, List<DynamicObject>> indIdTasksMap,
															   Map<Long, DynamicObject> roleIdMap, Map<Long, DynamicObject> roleActevalObjOp, Map<Long, String> roleDefOp, List<AssignHandlerVO> errorInfos) {
		List<CrossTaskHandleVo> retHandlerTask = new ArrayList<>(10);
		CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
		for (Map.Entry<Long, List<AssignHandlerParamDTO>> entry : taskDtoMap.entrySet()) {
			// The role comes from the key's task, so every parameter in the entry is judged
			// against the same role.
			DynamicObject currRole = roleIdMap.get(taskIdMap.get(entry.getKey()).getLong("flowrurole.id"));

			// Maps each indicator to the ids of its tasks, which modifyHandlerCrossExistTasks uses
			// to test whether a handler's task already covers an indicator.
			Map<Long, Set<Long>> indTaskIdSetMap = new HashMap<>(16);
			// Gathers every requested handler across the entry, so each handler gets at most one
			// new task rather than one per parameter.
			Set<Long> unionHandlerSet = new HashSet<>(16);
			List<AssignHandlerParamDTO> delTaskDtos = new ArrayList<>();
			for (AssignHandlerParamDTO dto : entry.getValue()) {
				DynamicObject task = taskIdMap.get(dto.getTaskId());
				// The branch is empty on purpose: only parameters whose task exists and is not a
				// co-task fall through. Co-task parameters go to checkCoTask with the person's
				// name and number and are skipped, but they stay in dtos.
				if (HRObjectUtils.isEmpty(task) || !task.getBoolean("iscotask")) {
				} else {
					Object[] args = this.getArgs(roleActevalObjOp, dto);
					this.checkCoTask(args, errorInfos, task, dto, null);
					continue;
				}
				//角色状态不允许调整处理人时记录错误
				if (!this.getCanRoleStatus().contains(currRole.getString("rolestatus"))) {
					// currRole is shared by the whole entry, so this rejection hits every
					// non-co-task parameter of the entry or none of them.
					AssignHandlerVO retVo = new AssignHandlerVO();
					Object[] args = new Object[]{roleActevalObjOp.get(dto.getActevaObj()) != null ? roleActevalObjOp.get(dto.getActevaObj()).getString("person.name") : "",
							roleActevalObjOp.get(dto.getActevaObj()) != null ? roleActevalObjOp.get(dto.getActevaObj()).getString("person.number") : "", roleDefOp.get(currRole.getLong("id")
					), FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(currRole.getString("rolestatus")).getText()};
					// The default message passes through custom terminology; workflow type "2"
					// replaces it with an evaluator wording that does not.
					String errMessage = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：当前节点下角色“{2}”的状态为“{3}”，不支持调整制定人。", "FlowHandlerBatchDomainService_30", "opmc-pbs-business", args));
					if (HRStringUtils.equals(dto.getWorkFlowType(), "2")) {
						errMessage = ResManager.loadKDString("{0}（{1}）：当前节点下的角色“{2}”状态为“{3}”，不支持修改评估人。", "FlowHandlerBatchDomainService_31",
								"opmc-pbs-business", args);
					}
					retVo.setId(dto.getId());
					retVo.setRoleId(dto.getRoleId());
					retVo.setSucess(Boolean.FALSE);
					retVo.setErrorMessage(errMessage);
					retVo.setIndicatorId(dto.getIndicatorId());
					errorInfos.add(retVo);
					// Rejected parameters are removed from dtos after the loop so later stages do
					// not process them.
					delTaskDtos.add(dto);
					continue;
				}
				// indIdTasksMap must contain the indicator. Its tasks are reduced to their
				// rutask_id values.
				List<DynamicObject> indTasks = indIdTasksMap.get(dto.getIndicatorId());
				indTaskIdSetMap.put(dto.getIndicatorId(), indTasks.stream().map(e -> e.getLong("rutask_id")).collect(Collectors.toSet()));
				unionHandlerSet.addAll(dto.getHandlerIds());
			}
			if (!CollectionUtils.isEmpty(delTaskDtos)) {
				dtos.removeAll(delTaskDtos);
			}
			List<DynamicObject> handleTasks = roleIdTaskMap.get(currRole.getLong("id"));
			// Handlers that already hold a task in this role are settled there: reported as
			// already set, reused, or queued for a new task.
			retHandlerTask.addAll(this.modifyHandlerCrossExistTasks(handleTasks, entry.getValue(), indTaskIdSetMap, currRole, dtos, errorInfos));
			Set<Long> hasTaskHandlers = handleTasks.stream().map(e -> e.getLong("handler_id")).collect(Collectors.toSet());

			//还没有任务的处理人生成新的跨任务
			List<Long> noTaskHanders = unionHandlerSet.stream().filter(e -> !hasTaskHandlers.contains(e)).collect(Collectors.toList());
			FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
			// Example: requested handlers {H1, H2, H3}, role tasks held only by H1. H2 and H3 each
			// get a new cross task here.
			List<DynamicObject> newTasks = flowRuTaskEntityService.generateCrossTaskByRuRole(currRole, noTaskHanders, false);
			retHandlerTask.addAll(this.assembleNewCrossTaskHandleVos(entry.getValue(), newTasks));
		}
		return retHandlerTask;
	}

	/**
	 * Returns the evaluation object's person name and number as message arguments, or two empty
	 * strings when the object is not in the map.
	 */
	private Object[] getArgs(Map<Long, DynamicObject> roleActevalObjOp, AssignHandlerParamDTO dto) {
		Object[] args = new Object[]{roleActevalObjOp.get(dto.getActevaObj()) != null ? roleActevalObjOp.get(dto.getActevaObj()).getString("person.name") : "", roleActevalObjOp.get(dto.getActevaObj()) != null ?
				roleActevalObjOp.get(dto.getActevaObj()).getString("person.number") : ""};
		return args;
	}

	/**
	 * 修改处理人时筛选现有任务
	 * 处理人已有已失效或待处理任务的，复用该任务；处理人已有有效任务的，记录重复设置错误
	 *
	 * @param tasks             现有任务
	 * @param handlerIdSet      本次设置的处理人
	 * @param roleActevalObjOp  评估对象映射
	 * @param roleDefOp         角色名称映射
	 * @param dto               处理人修改参数
	 * @param modifyHandlerDtos 剔除错误的待修改的处理人
	 * @param currRole          当前角色
	 * @param handlerNames      处理人Map
	 * @param errorInfos        错误信息集合
	 * @return 可复用的任务
	 */
	private List<DynamicObject> modifyHandlerExistTasks(List<DynamicObject> tasks, Set<Long> handlerIdSet,
														Map<Long, DynamicObject> roleActevalObjOp, Map<Long, String> roleDefOp, AssignHandlerParamDTO dto,
														List<AssignHandlerParamDTO> modifyHandlerDtos, DynamicObject currRole,
														Map<Long, Map<String, String>> handlerNames, List<AssignHandlerVO> errorInfos) {
		// Each task maps to itself when kept or to null when dropped, and nulls are filtered out.
		// delDtos can receive the same parameter more than once. removeAll removes every
		// occurrence from modifyHandlerDtos.
		List<AssignHandlerParamDTO> delDtos = new ArrayList<>();
		CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
		List<DynamicObject> retHandlerTask = tasks.stream().map(task -> {
			// This check runs first, so a requested handler's expired or pending task is reused
			// before the duplicate check can reject it.
			if (handlerIdSet.contains(task.getLong("handler_id")) && (HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode())
					|| HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode()))) {
				// When the reused task is the parameter's own, nothing is left to change, so the
				// parameter leaves the pending list.
				if (dto.getTaskId().longValue() == task.getLong("id")) {
					delDtos.add(dto);
				}
				// Clears the delete marker so the reused task survives the later save.
				task.set("isdeleteop", 0);
				return task;
			}
			// A requested handler whose task already has a status from getValidTaskStatus counts
			// as set twice. handlerNames must hold that handler's "name" entry, or the lookup
			// throws.
			if (handlerIdSet.contains(task.getLong("handler_id")) && getValidTaskStatus().contains(task.getString("taskstatus"))) {
				AssignHandlerVO retVo = new AssignHandlerVO();
				DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
				Object[] args = new Object[]{actEvaObj != null ? actEvaObj.getString("person.name") : "",
						actEvaObj != null ? actEvaObj.getString("person.number") : "",
						handlerNames.get(task.getLong("handler_id")).get("name"), roleDefOp.get(currRole.getLong("id"))};
				String errMessage = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”已是角色“{3}”的处理人，不支持重复设置。",
						"FlowHandlerBatchDomainService_41", "opmc-pbs-business", args));
				// Workflow types "2" and "3" replace the default text with evaluator and handler
				// wordings. Only the default text passes through custom terminology.
				if (HRStringUtils.equals(dto.getWorkFlowType(), "2")) {
					errMessage = ResManager.loadKDString("{0}（{1}）：“{2}”已是角色“{3}”的评估人，不支持重复设置。",
							"FlowHandlerBatchDomainService_42", "opmc-pbs-business", args);
				}
				if (HRStringUtils.equals(dto.getWorkFlowType(), "3")) {
					errMessage = ResManager.loadKDString("{0}（{1}）：“{2}”已是角色“{3}”的处理人，不支持重复设置。",
							"FlowHandlerBatchDomainService_43", "opmc-pbs-business", args);
				}
				retVo.setId(dto.getId());
				retVo.setRoleId(dto.getRoleId());
				retVo.setHandlerId(task.getLong("handler_id"));
				retVo.setTaskId(dto.getTaskId());
				retVo.setSucess(Boolean.FALSE);
				retVo.setErrorMessage(errMessage);
				errorInfos.add(retVo);
				delDtos.add(dto);
				return null;
			}
			// A pending task that is the parameter's own but whose handler was not requested is
			// still kept; every other task is dropped.
			if (dto.getTaskId().longValue() == task.getLong("id") && HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode())) {
				return task;
			}
			return null;
		}).filter(Objects::nonNull).collect(Collectors.toList());
		if (delDtos.size() > 0) {
			modifyHandlerDtos.removeAll(delDtos);
		}
		return retHandlerTask;
	}

	/**
	 * 更新跨任务处理人编辑
	 * @param tasks 当前角色下的所有任务
	 * @param taskDtos 处理人修改参数
	 * @param indTaskIdSetMap 指标ID 任务Id 映射
	 * @param currRole 当前角色
	 * @param modifyHandlerDtos 剔除错误的待修改的处理人
	 * @param errorInfos 错误集合
	 * @return 跨任务处理人封装
	 */
	private List<CrossTaskHandleVo> modifyHandlerCrossExistTasks(List<DynamicObject> tasks, List<AssignHandlerParamDTO> taskDtos, Map<Long, Set<Long>> indTaskIdSetMap,
			DynamicObject currRole, List<AssignHandlerParamDTO> modifyHandlerDtos,
			List<AssignHandlerVO> errorInfos) {
		List<CrossTaskHandleVo> retHandleTasks = new ArrayList<>(10);
		// Groups tasks by handler id so each requested handler's tasks are reached directly.
		Map<Long, List<DynamicObject>> handlerTaskMap = tasks.stream().collect(Collectors.groupingBy(k -> k.getLong("handler_id"), Collectors.toList()));
		//当前角色已有任务的处理人
		Set<Long> hasTaskHandlers = tasks.stream().map(e -> e.getLong("handler_id")).collect(Collectors.toSet());
		// "Valid" here only means not expired, a wider test than getValidTaskStatus below.
		// validTaskHandlerSet holds handlers with at least one non-expired task.
		List<DynamicObject> validTasks = tasks.stream().filter(e -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), e.getString("taskstatus"))).collect(Collectors.toList());
		Set<Long> validTaskHandlerSet = validTasks.stream().map(v -> v.getLong("handler_id")).collect(Collectors.toSet());
		Set<Long> needAddTaskHandlerSet = new HashSet<>(16);
		// Each queued handler keeps its own indicator set, so every task generated at the end
		// receives only the indicators queued for its handler.
		Map<Long, Set<Long>> handlerNeedAddIndMap = new HashMap<>(16);
		for (AssignHandlerParamDTO dto : taskDtos) {
			Set<Long> handlerIdSet = new HashSet<>(dto.getHandlerIds());
			// Task ids of this parameter's indicator. The caller must have mapped the indicator,
			// or the contains checks below fail on null.
			Set<Long> indTaskIdSet = indTaskIdSetMap.get(dto.getIndicatorId());
			List<AssignHandlerParamDTO> delTaskDtos = new ArrayList<>();
			// Handlers without any task in the role are ignored here; the caller generates their
			// tasks.
			handlerIdSet.stream().forEach(handler -> {
				if (hasTaskHandlers.contains(handler)) {
					List<DynamicObject> hasTasks = handlerTaskMap.get(handler);
					hasTasks.stream().forEach(hasTask -> {
						if (indTaskIdSet.contains(hasTask.getLong("id"))) {
							if (getValidTaskStatus().contains(hasTask.getString("taskstatus"))) {
								//任务Id与本次参数不同时记录已有任务，相同时从待修改参数中剔除
								if (dto.getTaskId().longValue() != hasTask.getLong("id")) {
									// Another task already covers this handler and indicator. It
									// is recorded as a success pointing at that task, and the
									// parameter stays in the list.
									AssignHandlerVO retVo = new AssignHandlerVO();
									retVo.setId(dto.getId());
									retVo.setRoleId(dto.getRoleId());
									retVo.setHandlerId(hasTask.getLong("handler_id"));
									retVo.setTaskId(hasTask.getLong("id"));
									retVo.setIndicatorId(dto.getIndicatorId());
									retVo.setSucess(Boolean.TRUE);
									retVo.setErrorMessage("");
									errorInfos.add(retVo);
								} else {
									// The parameter's own task is already active, so it is
									// recorded as a success and the parameter is removed because
									// nothing needs changing.
									AssignHandlerVO retVo = new AssignHandlerVO();
									retVo.setId(dto.getId());
									retVo.setIndicatorId(dto.getIndicatorId());
									retVo.setErrorMessage("");
									retVo.setTaskId(dto.getTaskId());
									retVo.setSucess(Boolean.TRUE);
									retVo.setRoleId(dto.getRoleId());
									errorInfos.add(retVo);
									delTaskDtos.add(dto);
								}
							} else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), hasTask.getString("taskstatus"))) {
								// A pending task that covers the indicator is returned for update,
								// tagged with the evaluation object of the entry's first
								// parameter.
								retHandleTasks.add(CrossTaskHandleVo.newInstance(hasTask, new HashSet<>(Collections.singleton(dto.getIndicatorId())), taskDtos.get(0).getActevaObj()));
								//本次参数对应的待处理任务置为成功
								if (dto.getTaskId().longValue() == hasTask.getLong("id")) {
									AssignHandlerVO retVo = new AssignHandlerVO();
									retVo.setId(dto.getId());
									retVo.setIndicatorId(dto.getIndicatorId());
									retVo.setErrorMessage("");
									retVo.setTaskId(dto.getTaskId());
									retVo.setSucess(Boolean.TRUE);
									retVo.setRoleId(dto.getRoleId());
									errorInfos.add(retVo);
									delTaskDtos.add(dto);
								}
							}
						} else {
							//任务存在 指标不在有效范围内
							boolean hasValidTaskIndFlag = Boolean.FALSE;
							//检验处理人的任务是否有当前参数的指标
							for (DynamicObject task : hasTasks) {
								// Scans all of the handler's tasks, not just the current one, to
								// see whether any covers the indicator.
								if (indTaskIdSet.contains(task.getLong("id"))) {
									hasValidTaskIndFlag = Boolean.TRUE;
								}
							}
							//处理人无有效任务或无此指标时，需新增跨任务
							if (!validTaskHandlerSet.contains(hasTask.getLong("handler_id")) || !hasValidTaskIndFlag) {
								// Example: handler H holds only T1, which covers indicator A. A
								// parameter for indicator B with task ids {T5} finds none of H's
								// tasks, so H and B are queued. A parameter for A finds T1, so H
								// is queued only if none of H's tasks is non-expired.
								needAddTaskHandlerSet.add(hasTask.getLong("handler_id"));
								handlerNeedAddIndMap.computeIfAbsent(hasTask.getLong("handler_id"), k -> new HashSet<>(16)).add(dto.getIndicatorId());
							}
						}
					});
				}
			});
			// Settled parameters are removed once all their handlers are processed.
			if (!CollectionUtils.isEmpty(delTaskDtos)) {
				modifyHandlerDtos.removeAll(delTaskDtos);
			}
		}
		//为需要新增的处理人生成跨任务
		needAddTaskHandlerSet.stream().forEach(handler -> {
			FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
			// Generates one task per queued handler and takes the first element of the returned
			// list.
			DynamicObject newTask = flowRuTaskEntityService.generateCrossTaskByRuRole(currRole, Collections.singletonList(handler), false).get(0);
			retHandleTasks.add(CrossTaskHandleVo.newInstance(newTask, handlerNeedAddIndMap.get(handler), taskDtos.get(0).getActevaObj()));
		});

		return retHandleTasks;
	}

	/**
	 * 处理集合中跨任务新增编辑的处理人
	 *
	 * @param tasks           当前角色下任务集合
	 * @param roleDtos        当前角色的处理人
	 * @param currRole        当前角色
	 * @param indTaskIdSetMap 当前角色的指标任务映射
	 * @param errorInfos      校验信息
	 * @return 可更新的跨任务处理人
	 */
	private List<CrossTaskHandleVo> addHandlerCrossExistTasks(List<DynamicObject> tasks, List<AssignHandlerParamDTO> roleDtos,
															  DynamicObject currRole, Map<Long, Set<Long>> indTaskIdSetMap, List<AssignHandlerVO> errorInfos) {
		// Uses the same classification as modifyHandlerCrossExistTasks, but for adding handlers.
		// Nothing is removed from the parameter list, and each new task gets its own indicator
		// set.
		List<CrossTaskHandleVo> retHandleTasks = new ArrayList<>(10);
		Map<Long, List<DynamicObject>> handlerTaskMap = tasks.stream().collect(Collectors.groupingBy(k -> k.getLong("handler_id"), Collectors.toList()));

		//当前角色已有任务的处理人
		Set<Long> hasTaskHandlers = tasks.stream().map(e -> e.getLong("handler_id")).collect(Collectors.toSet());
		List<DynamicObject> validTasks = tasks.stream().filter(e -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), e.getString("taskstatus"))).collect(Collectors.toList());
		Set<Long> validTaskHandlerSet = validTasks.stream().map(v -> v.getLong("handler_id")).collect(Collectors.toSet());
		//未失效的任务Id
		Set<Long> validTaskIdSet = validTasks.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

		Set<Long> needAddTaskHandlerSet = new HashSet<>(16);


		for (AssignHandlerParamDTO dto : roleDtos) {
			Set<Long> handlerIdSet = new HashSet<>(dto.getHandlerIds());
			Set<Long> indTaskIdSet = indTaskIdSetMap.get(dto.getIndicatorId());
			handlerIdSet.stream().forEach(handler -> {
				if (hasTaskHandlers.contains(handler)) {
					List<DynamicObject> hasTasks = handlerTaskMap.get(handler);
					hasTasks.stream().forEach(hasTask -> {
						if (indTaskIdSet.contains(hasTask.getLong("id"))) {
							//已存在有效任务时记录已有任务
							if (getValidTaskStatus().contains(hasTask.getString("taskstatus"))) {
								// An active task that already covers the indicator is reported as
								// a success with that task's id, so no second task is made for it.
								AssignHandlerVO retVo = new AssignHandlerVO();
								retVo.setId(dto.getId());
								retVo.setRoleId(dto.getRoleId());
								retVo.setHandlerId(hasTask.getLong("handler_id"));
								retVo.setTaskId(hasTask.getLong("id"));
								retVo.setIndicatorId(dto.getIndicatorId());
								retVo.setSucess(Boolean.TRUE);
								retVo.setErrorMessage("");
								errorInfos.add(retVo);
							} else {
								if (HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), hasTask.getString("taskstatus"))) {
									// Tasks in a status that is neither valid nor pending produce
									// nothing on this path.
									retHandleTasks.add(CrossTaskHandleVo.newInstance(hasTask, new HashSet<>(Collections.singleton(dto.getIndicatorId())), roleDtos.get(0).getActevaObj()));
								}
							}
						} else {
							//任务存在 指标不在有效范围内
							boolean hasValidTaskIndFlag = Boolean.FALSE;
							//检验处理人的任务是否有当前参数的指标
							for (DynamicObject task : hasTasks) {
								if (indTaskIdSet.contains(task.getLong("id"))) {
									hasValidTaskIndFlag = Boolean.TRUE;
								}
							}
							//处理人无有效任务或无此指标时，需新增跨任务
							if (!validTaskHandlerSet.contains(hasTask.getLong("handler_id")) || !hasValidTaskIndFlag) {
								// Queued when the handler has no non-expired task, or none of its
								// tasks covers the indicator. The set keeps one entry per handler.
								needAddTaskHandlerSet.add(hasTask.getLong("handler_id"));
							}
						}
					});
				}
			});
		}

		//为需要新增的处理人生成跨任务，并绑定其缺少的指标
		needAddTaskHandlerSet.stream().forEach(handler -> {
			FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
			DynamicObject newTask = flowRuTaskEntityService.generateCrossTaskByRuRole(currRole, Collections.singletonList(handler), false).get(0);
			Set<Long> taskNeedAddIndSet = new HashSet<>(16);
			// Rebuilds, for this handler alone, the indicators its parameters request but its
			// tasks lack. Every queued handler came from hasTaskHandlers, so the check below holds
			// for them.
			roleDtos.stream().forEach(dto -> {
				Set<Long> indTaskIdSet = indTaskIdSetMap.get(dto.getIndicatorId());
				if (hasTaskHandlers.contains(handler)) {
					List<DynamicObject> hasTasks = handlerTaskMap.get(handler);
					//检验处理人的任务是否有当前参数的指标
					boolean hasValidTaskIndFlag = Boolean.FALSE;
					for (DynamicObject task : hasTasks) {
						if (indTaskIdSet.contains(task.getLong("id"))) {
							hasValidTaskIndFlag = Boolean.TRUE;
						}
					}
					// Matches parameters by the new task's "handler" value. Example: H is
					// requested for indicators A and B and its tasks cover only A, so the set
					// becomes {B}.
					if (dto.getHandlerIds().contains(newTask.getLong("handler")) && !hasValidTaskIndFlag) {
						taskNeedAddIndSet.add(dto.getIndicatorId());
					}
				}
			});
			// A queued handler that matches no parameter still gets a task, with an empty
			// indicator set.
			retHandleTasks.add(CrossTaskHandleVo.newInstance(newTask, taskNeedAddIndSet, roleDtos.get(0).getActevaObj()));
		});

		return retHandleTasks;
	}

    /*
     * Sends merged workflow notifications for performance-flow tasks and checks new handler
     * assignments against a handler's existing tasks. sendMessageAfterHandler wraps the ids of waiting
     * tasks in one SendMessageDTO and passes it to sendMessageMerge. sendMessageMerge may let a
     * customer plugin rewrite the DTO list before it hands the list to the IWorkFlowOutService plugin
     * proxy. sendMessageMergeLogic is the per-DTO sender: it loads each DTO's tasks, drops those
     * returned by pendingInvalidUsers and routes them by workflow type. Its formulate/evaluation
     * branch groups tasks per handler, saves a batch-task map under fresh ids and sends one message
     * per handler group. Results come back as a map from task id to send success.
     */

	/**
	 * Splits a role's existing tasks for the handlers being assigned: a matching expired or
	 * pending task is returned for reuse, and a matching task in a valid status adds an error
	 * entry to errorInfos instead. Tasks of other handlers are neither returned nor reported.
	 */
	private List<DynamicObject> addHandlerExistTasks(List<DynamicObject> tasks, Set<Long> handlerIdSet, Map<Long, DynamicObject> roleActevalObjOp, Map<Long, String> roleDefOp, AssignHandlerParamDTO dto, DynamicObject currRole, Map<Long, Map<String, String>> handlerNames, List<AssignHandlerVO> errorInfos) {
		CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
		List<DynamicObject> retHandlerTask = tasks.stream().map(task -> {
			// 处理人已有过期或待处理任务时保留该任务
			if (handlerIdSet.contains(task.getLong("handler_id")) && (HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode()) || HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode()))) {
				task.set("isdeleteop", 0);
				return task;
			}
			// 处理人已有有效任务时记录重复设置错误
			if (handlerIdSet.contains(task.getLong("handler_id")) && getValidTaskStatus().contains(task.getString("taskstatus"))) {
				AssignHandlerVO retVo = new AssignHandlerVO();
				DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
				// A missing evaluation object gives empty name and number; handlerNames must hold
				// an entry for every handler id that reaches this point, or the nested get fails.
				Object[] args = {actEvaObj != null ? actEvaObj.getString("person.name") : "", actEvaObj != null ? actEvaObj.getString("person.number") : "", handlerNames.get(task.getLong("handler_id")).get("name"), roleDefOp.get(currRole.getLong("id"))};
				String errMessage = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”已是角色“{3}”的处理人，不支持重复设置。", "FlowHandlerBatchDomainService_41", "opmc-pbs-business", args));
				// Workflow type "2" replaces the message with evaluator wording, and that text
				// does not go through getCusTerminology.
				if (HRStringUtils.equals(dto.getWorkFlowType(), "2")) {
					errMessage = ResManager.loadKDString("{0}（{1}）：“{2}”已是角色“{3}”的评估人，不支持重复设置。", "FlowHandlerBatchDomainService_42", "opmc-pbs-business", args);
				}
				retVo.setId(dto.getId());
				retVo.setRoleId(currRole.getLong("id"));
				retVo.setHandlerId(task.getLong("handler_id"));
				retVo.setTaskId(task.getLong("id"));
				retVo.setSucess(Boolean.FALSE);
				retVo.setErrorMessage(errMessage);
				errorInfos.add(retVo);
				return null;
			}
			// Both null returns are removed by the filter below, so the result holds only reused
			// tasks.
			return null;
		}).filter(Objects::nonNull).collect(Collectors.toList());
		return retHandlerTask;
	}

	/**
	 * Collects the ids of WAITING tasks and sends them as one merged-message request whose enum BO
	 * is chosen from the processes' workflow type.
	 */
	public void sendMessageAfterHandler(List<DynamicObject> handlerTask, List<DynamicObject> handleProcs) {
		List<DynamicObject> wattingTasks = handlerTask.stream().filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode())).collect(Collectors.toList());
		//等待类任务发送消息
		List<Long> wantToSendMessageTasks = wattingTasks.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
		Set<String> workflowtype = handleProcs.stream().map(e -> e.getString("workflowtype")).collect(Collectors.toSet());
		//根据流程类型判断发送消息
		FlowMsgMergeEnumBO flowMsgMergeEnumBO = flowMsgEnumBoMap.get("1");
		if (!workflowtype.isEmpty()) {
			// With mixed workflow types, only the first element of the HashSet is used, and its
			// order is not defined.
			switch (workflowtype.iterator().next()) {
				case "1":
					flowMsgMergeEnumBO = flowMsgEnumBoMap.get("1");
					break;
				case "2":
					flowMsgMergeEnumBO = flowMsgEnumBoMap.get("2");
					break;
				case "3":
					flowMsgMergeEnumBO = flowMsgEnumBoMap.get("3");
					break;
				default:
					break;
			}
		}
		// A DTO is sent even when no task is waiting, carrying an empty id list.
		SendMessageDTO sendMessageDTO = new SendMessageDTO(wantToSendMessageTasks, flowMsgMergeEnumBO);
		sendMessageMerge(Collections.singletonList(sendMessageDTO));
	}

	/**
	 * An empty input returns an empty map, but an empty proxy result returns null, so callers must
	 * handle both.
	 */
	public Map<Long,Boolean> sendMessageMerge(List<SendMessageDTO> dtos) {
		if (CollectionUtils.isEmpty(dtos)) {
			return new HashMap<>(16);
		}
		//扩展客户插件
		List<SendMessageDTO> sendMessageDtoList;
		PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
		String formulateExtensible = perfParamConfAppService.getPerfCustomerParamConfig("FORMULATE_IS_EXTENSIBLE");
		// Only the first DTO's enum BO decides the path; evalMsgs and formulateMsgs are static
		// collections of message enums declared in this class.
		boolean isEvaluateMsg = evalMsgs.contains(dtos.get(0).getMsgEnumBO().getSingle()) || evalMsgs.contains(dtos.get(0).getMsgEnumBO().getMultiple());
		boolean isFormulateMsg = formulateMsgs.contains(dtos.get(0).getMsgEnumBO().getSingle()) || formulateMsgs.contains(dtos.get(0).getMsgEnumBO().getMultiple());
		// The customer-parameter plugin runs for evaluation messages always, and for formulate
		// messages only when FORMULATE_IS_EXTENSIBLE is "1".
		if (!isEvaluateMsg && !(formulateExtensible.equals("1") && isFormulateMsg)) {
			sendMessageDtoList =  dtos;
		}else{
			IWorkflowCommonService iWorkflowCommonService = new WorkflowCommonServiceImpl();
			HRPluginProxy<IWorkflowCommonService> initCusParamPluginProxy = HRPlugInProxyFactory.create(iWorkflowCommonService, IWorkflowCommonService.class, "kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService#initializeCustomerParams", (PluginFilter) null);
			List<List<SendMessageDTO>> initializeParamResults = initCusParamPluginProxy.callReplaceIfPresent(plugin -> plugin.initializeCustomerParams(dtos));
			// The plugin's list replaces the input only when its first result is a non-empty list;
			// otherwise the original DTOs are sent.
			if (!CollectionUtils.isEmpty(initializeParamResults) && null != initializeParamResults.get(0) && initializeParamResults.get(0).size() > 0) {
				sendMessageDtoList = initializeParamResults.get(0);
				OpmcLogUtils.info( "FlowHandlerBatchDomainService.sendMessageMerge", MessageFormat.format("sendMessageDtoList count {0}", sendMessageDtoList.size()));
			} else {
				sendMessageDtoList = dtos;
			}
		}
		//发送消息
		IWorkFlowOutService iWorkFlowOutService = new WorkFlowOutServiceImpl();
		HRPluginProxy<IWorkFlowOutService> proxy = new HRPluginProxy<>(iWorkFlowOutService,IWorkFlowOutService.class,"kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowOutService#sendMessageMerge", (PluginFilter) null);
		List<Map<Long,Boolean>> results = proxy.callReplaceIfPresent(plugin -> plugin.sendMessageMerge(sendMessageDtoList));
		// Of the proxy's result list, only the first map is returned.
		return CollectionUtils.isEmpty(results) ? null : results.get(0);
	}

	/**
	 * Sends each DTO's messages and records task id to success in one shared map; tasks whose
	 * handler is disabled get no entry.
	 */
	public Map<Long, Boolean> sendMessageMergeLogic(List<SendMessageDTO> dtos) {
		Map<Long, Boolean> ret = new HashMap<>();
		FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
		dtos.stream().forEach(dto -> {
			List<Map<Long, List<DynamicObject>>> handlerBatchTasksList = new ArrayList<>();
			DynamicObject[] tasks = null;
			FlowMsgMergeEnumBO msgEnumBO = dto.getMsgEnumBO();
            // 自定义消息模板
            if (null != msgEnumBO.getCusTemplateId() && msgEnumBO.getCusTemplateId() > 0L) {
                tasks = dto.getCusTasks();
            } else if (dto.getHandleType().shortValue() == 0) {
				tasks = flowRuTaskEntityService.queryTasksByBatchNo(dto.getBatchNo());
			} else {
				tasks = flowRuTaskEntityService.queryMergerMsgTasksByIds(dto.getTasks());
			}
			Set<String> workflowType = Arrays.stream(tasks).map(task -> task.getString("flowruproc.workflowtype")).collect(Collectors.toSet());
			List<DynamicObject> taskList = Arrays.stream(tasks).collect(Collectors.toList());

			// Removes the tasks that the inherited pendingInvalidUsers returns before anything is
			// sent.
			taskList.removeAll(pendingInvalidUsers(taskList));
			if (!CollectionUtils.isEmpty(taskList)){
				// Overwrites the DTO's task ids with the remaining ones, so dealCooperateTasks
				// below sees the filtered list.
				dto.setTasks(taskList.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
				// Type "3" is tested before "4", so a mix containing both goes to the interview
				// sender.
				if (workflowType.contains("3")){
					sendInterviewMessageLogic(taskList,msgEnumBO,dto,ret);
				}else if (workflowType.contains("4")){
					sendCalibrationMessageLogic(taskList,msgEnumBO,dto,ret);
				}else {
					sendFormulateEvalMessageLogic(taskList, tasks,handlerBatchTasksList,msgEnumBO,dto,ret);
				}
			}
		});

		/**
		 * 制定评估-处理人协作消息
         */
		FlowCooperateDomainService flowCooperateDomainService = new FlowCooperateDomainService();
		// Runs once for all DTOs after the loop, including those whose task list became empty.
		flowCooperateDomainService.dealCooperateTasks(dtos);
		return ret;
	}

	/**
	 * Groups tasks per handler and sends one formulate or evaluation message per group, each
	 * carrying a new batch id that is saved in pbs_batchtaskmap.
	 */
	private void sendFormulateEvalMessageLogic(List<DynamicObject> taskList, DynamicObject[] tasks, List<Map<Long, List<DynamicObject>>> handlerBatchTasksList, FlowMsgMergeEnumBO msgEnumBO, SendMessageDTO dto, Map<Long,Boolean> ret) {
		if (CollectionUtils.isEmpty(taskList)) {
			OpmcLogUtils.error("FlowHandlerBatchDomainService.sendFormulateEvalMessageLogic", "taskList is null");
			return;
		}
		IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
		List<Long> evaObjIdList =  taskList.stream().map(e->e.getLong("flowruproc.actevalobj")).distinct().collect(Collectors.toList());
		Map<Long, String> actevalObjPerffileNames = iepaActevalobjService.queryActEvalObjPerffileNamesByObjIds(evaObjIdList);

		// getHandlerMergeTasks fills handlerBatchTasksList from the loaded task
		// array; each map goes from handler id to that handler's tasks.
		getHandlerMergeTasks(tasks, handlerBatchTasksList);
		// One batch id per handler entry. For example, two maps holding 2 and 3 handlers give sum
		// 5 and five generated ids.
		int sum = 0;
		for (Map<Long, List<DynamicObject>> handlerBatchTasks : handlerBatchTasksList) {
			for (Map.Entry<Long, List<DynamicObject>> entry : handlerBatchTasks.entrySet()) {
				sum++;
			}
		}
		long[] newBatchIds = ORM.create().genLongIds("pbs_batchtaskmap", sum);
		int batchIdIndex = 0;

		FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
		List<DynamicObject> batchTaskMapDyList = new ArrayList<>(10);
		Map<Long, Long> taskActevaObjMap = Arrays.stream(tasks).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("flowruproc.actevalobj")));

		List<Long> procIdList = new ArrayList<>(10);
		List<Long> needQueryDefNodeTaskIdList = new ArrayList<>(10);
		List<Long> allUserIdList = new ArrayList<>(10);
		// This loop and the sending loop below must walk the maps in the same order, because both
		// take ids from newBatchIds with batchIdIndex.
		for (Map<Long, List<DynamicObject>> handlerBatchTasksMap : handlerBatchTasksList) {
			for (Map.Entry<Long, List<DynamicObject>> aHandlerEntry : handlerBatchTasksMap.entrySet()) {
				allUserIdList.add(aHandlerEntry.getKey());
				// The group's first task stands for the whole group in the node and process
				// lookups.
				DynamicObject task = aHandlerEntry.getValue().get(0);
				needQueryDefNodeTaskIdList.add(task.getLong("id"));
				procIdList.add(task.getLong("flowruproc.id"));
				Set<Long> aTaskIds = aHandlerEntry.getValue().stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
				Long newBatchId = newBatchIds[batchIdIndex++];
				batchTaskMapDyList.addAll(flowRuSecondDomainService.generateBatchTaskDetails(newBatchId, new ArrayList<>(aTaskIds), taskActevaObjMap));
			}
		}

		Map<Long, Boolean> userEnableMap = batchQueryUserIsEnable(allUserIdList);

		//保存批量任务映射关系
		if (!CollectionUtils.isEmpty(batchTaskMapDyList)) {
			List<DynamicObject> toAddbatchTaskMapDyList = new ArrayList<>(10);
			Set<Long> existTaskIdSet = new HashSet<>(16);
			// Keeps one row per rutask, so a task found in several handler groups maps only to the
			// first group's batch id.
			for (DynamicObject batchTask : batchTaskMapDyList) {
				if (!existTaskIdSet.contains(batchTask.getLong("rutask"))) {
					existTaskIdSet.add(batchTask.getLong("rutask"));
					toAddbatchTaskMapDyList.add(batchTask);
				}
			}
			BatchTaskmapEntityService batchTaskmapEntityService = new BatchTaskmapEntityService();
			batchTaskmapEntityService.save(toAddbatchTaskMapDyList.toArray(new DynamicObject[0]));
		}

		// Loads the evaluation objects through the local service helper and indexes them by id for
		// the merge send path.
		DynamicObject[] actEvaObjDyns = (DynamicObject[])LocalServiceInvokeHelper.getServiceInstanceMethod("opmc", "epa", "IEPAActevalobjService", "getActevalobjArrayById", evaObjIdList);
		Map<Long, DynamicObject> actEvaObjMap = Arrays.stream(actEvaObjDyns).collect(Collectors.toMap(e -> e.getLong("id"), v -> v));

		FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
		DynamicObject[] ruProcDyns = flowRuProcEntityService.loadRuProcByIds(procIdList);
		Map<Long, DynamicObject> ruProcMap = Arrays.stream(ruProcDyns).collect(Collectors.toMap(e -> e.getLong("id"), v -> v));

		FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
		Map<Long, Long> taskNodeMap = flowRuNodeEntityService.queryDefNodeByTaskIds(needQueryDefNodeTaskIdList);

		// Reset so each group gets the same batch id that its map rows were saved under.
		batchIdIndex = 0;
		for (Map<Long, List<DynamicObject>> handlerBatchTasksMap : handlerBatchTasksList) {
			for (Map.Entry<Long, List<DynamicObject>> aHandlerEntry : handlerBatchTasksMap.entrySet()) {
				// Read before the sort below, so this is the same representative task as in the
				// first loop and matches its taskNodeMap key.
				DynamicObject task = aHandlerEntry.getValue().get(0);
				List<Long> aTaskIds = aHandlerEntry.getValue().stream().map(e -> e.getLong("id")).collect(Collectors.toList());
				Long newBatchId = newBatchIds[batchIdIndex++];
				Collections.sort(aHandlerEntry.getValue(), new SortByCreatetime());
				long actevalobjId = task.getLong("flowruproc.actevalobj");
				DynamicObject proc = ruProcMap.get(task.getLong("flowruproc.id"));
				DynamicObject actEvaObj = actEvaObjMap.get(actevalobjId);

				// Counts distinct evaluation objects in the group. For example, three tasks over
				// two objects give 2 and the multiple template, and one object gives the single
				// template.
				long procCount = aHandlerEntry.getValue().stream().map(e -> e.getLong("flowruproc.actevalobj")).distinct().count();
				FlowRuMsgMergeEnum msgEnum = procCount > 1 ? msgEnumBO.getMultiple() : msgEnumBO.getSingle();
				Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
				urlParams.put("formId", getMessageFormId(msgEnum, aHandlerEntry.getValue(), taskNodeMap.get(task.getLong("id"))));
				urlParams.put("batchTaskId", String.valueOf(newBatchId));
				// The mask is the evaluation object id of the group's first task.
				urlParams.put("mask", String.valueOf(actevalobjId));

				// 自定义消息跳转URL参数
				if (null != msgEnumBO.getCusUrlParam() && !msgEnumBO.getCusUrlParam().isEmpty()){
					// Custom parameters overwrite same-named keys set above, but an "actevalobj"
					// entry is overwritten again before sending.
					msgEnumBO.getCusUrlParam().forEach(urlParams::put);
				}

				Long templateId = msgEnum.getTemplateId();
				// 自定义消息模板
				if (null != msgEnumBO.getCusTemplateId() && msgEnumBO.getCusTemplateId() > 0L){
					templateId = msgEnumBO.getCusTemplateId();
				}
				// 自定义消息标签
				String msgTag = msgEnum.getTag();
				if (!HRStringUtils.isEmpty(msgEnumBO.getCusMsgTag())){
					msgTag = msgEnumBO.getCusMsgTag();
				}
				// 自定义消息类型
				int cusMsgType = msgEnumBO.getCusMsgType();

				List<Long> userIds = Collections.singletonList(aHandlerEntry.getKey());
				// 用户启用才可发送消息
				if (userEnableMap.get(aHandlerEntry.getKey()) != null && userEnableMap.get(aHandlerEntry.getKey())) {
					try {
						// Rollback-copy enums or custom message type 2 use the rollback sender,
						// which takes the process and adds the reason and the current user's name.
						if (rollBackCopyMsgs.contains(msgEnum) || 2 == cusMsgType) {
							urlParams.put("actevalobj", actevalObjPerffileNames.get(actevalobjId));
							urlParams.put("reason", dto.getReason());
							urlParams.put("modifyer", UserServiceHelper.getCurrentUser("name").getString("name"));
							RollbackMsgSendService rollbackMsgSendService = new RollbackMsgSendService();
							rollbackMsgSendService.sendMessageWithUrl(templateId, userIds, proc, urlParams, msgTag);
						} else {
							urlParams.put("actevalobj", actevalObjPerffileNames.get(actevalobjId));
							MergeMsgSendService mergeMsgSendService = new MergeMsgSendService();
							// Other messages go through the merge sender with the evaluation
							// object instead of the process.
							mergeMsgSendService.sendMessageWithUrl(templateId, userIds, actEvaObj, urlParams, msgTag);
						}
						aTaskIds.forEach(e -> ret.put(e, true));
					} catch (Exception exp) {
						LOG.error(exp.getMessage(), exp);
						aTaskIds.forEach(e -> ret.put(e, false));
					}
				}
			}
		}
	}

    /*
     * Sends workflow task notifications for interview objects and calibration groups, and advances
     * runtime processes once tasks have been handled, building on the inherited flow-handler logic.
     * Each send method takes one task at a time. It looks up the task's process from its evaluation
     * object, builds URL parameters, and lets the values in FlowMsgMergeEnumBO override the enum's
     * template and tag. It skips handlers who are not enabled, then chooses the rollback sender or the
     * merge sender. Results go into the caller's ret map keyed by task id. Helpers group tasks by role
     * and handler for merging, choose a message form id, and run the runnable roles of runnable nodes
     * and processes.
     *
     * Draws on the inherited batchQueryUserIsEnable and on this class's rollBackCopyMsgs, evalMsgs,
     * formulateMsgs and status lists, and adds the per-task batch variants.
     */

    public void sendInterviewMessageLogic(List<DynamicObject> taskList, FlowMsgMergeEnumBO msgEnumBO, SendMessageDTO dto, Map<Long, Boolean> ret) {
        IEPAActevalobjService iepaActevalobjService = new EPAActevalobjServiceImpl();
        // A single batched lookup for all distinct evaluation objects, keyed by object id; a
        // missing entry becomes an empty string in the branches below.
        Map<Long, Map<String, String>> interviewObjPerffileNames =
                iepaActevalobjService.queryInterViewObjPerffilePersonInfo(
                        taskList.stream().map(e -> e.getLong("flowruproc.actevalobj"))
                                .distinct().collect(Collectors.toList())
                );

        for (DynamicObject task : taskList) {
            long interobjId = task.getLong("flowruproc.actevalobj");
            List<Long> interobjIds = new ArrayList<>();
            interobjIds.add(interobjId);
            // Queried once per task; its first element is the record the rollback sender receives.
            DynamicObject[] proc = new FlowRuProcEntityService().queryProcByEvaObjIds(interobjIds);
            // The interview object fetched through the local service call is the record the merge
            // sender receives.
            DynamicObject interObj = (DynamicObject) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc", "epa",
                    "IEPAActevalobjService", "getInterViewobjById", interobjId);

            FlowRuMsgMergeEnum msgEnum = msgEnumBO.getSingle();

            Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
            urlParams.put("formId", "epa_intertaskprocess");
            urlParams.put("taskId", String.valueOf(task.getLong("id")));
            urlParams.put("pkId", String.valueOf(interobjId));
            // Custom parameters are applied after formId, taskId and pkId, so a custom key such as
            // formId replaces the default, and keys added inside the try block replace custom ones
            // in turn.
            if (null != msgEnumBO.getCusUrlParam() && !msgEnumBO.getCusUrlParam().isEmpty()) {
                msgEnumBO.getCusUrlParam().forEach((k, v) -> {
                    urlParams.put(k, v);
                });
            }

            Long templateId = msgEnum.getTemplateId();
            // A custom template id replaces the enum's only when it is positive; null, 0 or a
            // negative value keeps the enum's id.
            if (null != msgEnumBO.getCusTemplateId() && msgEnumBO.getCusTemplateId() > 0) {
                templateId = msgEnumBO.getCusTemplateId();
            }

            String msgTag = msgEnum.getTag();
            // A custom tag is used only when it is non-empty; otherwise the enum's tag stays.
            if (!HRStringUtils.isEmpty(msgEnumBO.getCusMsgTag())) {
                msgTag = msgEnumBO.getCusMsgTag();
            }

            int cusMsgType = msgEnumBO.getCusMsgType();

            // 加入是否已经禁用 将不用发送信息
            List<Long> userIds = Collections.singletonList(task.getLong("handler.id"));
            // A handler missing from the result, or mapped to false, is skipped, and ret gets no
            // entry from that iteration.
            Map<Long, Boolean> userEnableMap = batchQueryUserIsEnable(userIds);
            if (userEnableMap.get(task.getLong("handler.id")) == null
                    || !userEnableMap.get(task.getLong("handler.id"))) {
                continue;
            }
            try {
                // 回写消息不需要合并发送
                Map<String, String> interObjInfo = interviewObjPerffileNames.get(interobjId);
                // Rollback notifications, or any message with a custom type of 2, go out singly
                // with the object name, bill number, reason and the current user's name as
                // modifier; all other messages go through the merge sender.
                if (rollBackCopyMsgs.contains(msgEnum) || 2 == cusMsgType) {
                    urlParams.put("actevalobj",
                            interObjInfo != null ? interObjInfo.get("name") : "");
                    urlParams.put("billno",
                            interObjInfo != null ? interObjInfo.get("billno") : "");
                    urlParams.put("reason", dto.getReason());
                    urlParams.put("modifyer",
                            UserServiceHelper.getCurrentUser("name").getString("name"));
                    RollbackMsgSendService rollbackMsgSendService = new RollbackMsgSendService();
                    rollbackMsgSendService.sendMessageWithUrl(templateId, userIds, proc[0], urlParams, msgTag);
                } else {
                    urlParams.put("actevalobj",
                            interObjInfo != null ? interObjInfo.get("name") : "");
                    MergeMsgSendService mergeMsgSendService = new MergeMsgSendService();
                    mergeMsgSendService.sendMessageWithUrl(templateId, userIds, interObj, urlParams, msgTag);
                }
                // Only the current task's id is set here, so each task keeps its own send result.
                ret.put(task.getLong("id"), true);
            } catch (Exception exp) {
                // The exception is logged and swallowed, so the loop goes on with the next task.
                LOG.error(exp.getMessage(), exp);
                ret.put(task.getLong("id"), false);
            }
        }
    }

    // 同一个待办人同一种角色的任务才能合并处理的逻辑
    private void getHandlerMergeTasks(DynamicObject[] tasks, List<Map<Long, List<DynamicObject>>> handlerBatchTasksList) {
        // Adds one map per group to handlerBatchTasksList, each mapping a handler id to its tasks;
        // null or empty input adds nothing.
        if (null == tasks || tasks.length < 1) {
            return;
        }
        // The activity of the first task's process is used for the whole array, so the array is
        // treated as belonging to one process.
        Long flowRuProcId = tasks[0].getLong("flowruproc.id");
        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
        DynamicObject ruProc = flowRuProcEntityService.queryRuProcByPk(flowRuProcId);
        Long activityId = ruProc.getLong("activity");

        // Maps task id to node definition id for the plugin call; Collectors.toMap throws
        // IllegalStateException on a duplicate task id.
        Map<Long,Long> taskDefNodeMap = Arrays.stream(tasks).collect(Collectors.toMap(tk->tk.getLong("id"),
                tk->tk.getLong("flowrunode.flownodedef.id")));
        IWorkflowCommonService iWorkflowCommonService = new WorkflowCommonServiceImpl();
        // Wraps the default service so that an extension registered under this isMergeTask key can
        // supply the merge decision instead.
        HRPluginProxy<IWorkflowCommonService> workflowCommonPluginProxy = HRPlugInProxyFactory.<IWorkflowCommonService>create(
                iWorkflowCommonService, IWorkflowCommonService.class,"kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService#isMergeTask" , (PluginFilter)null);
        List<Boolean> extResult = workflowCommonPluginProxy.callReplaceIfPresent(service -> service.isMergeTask(tasks,taskDefNodeMap,activityId));
        // Merging happens when no plugin result is returned or when the first result is true; any
        // later results are ignored.
        if (ObjectUtils.isEmpty(extResult) || extResult.get(0)) {
            long optimizationStart = System.currentTimeMillis();
            // Groups tasks first by role definition and then by handler_id; for example,
            // T1(R1,H1), T2(R1,H1) and T3(R2,H1) give two maps, {H1:[T1,T2]} and {H1:[T3]}.
            Map<Long, List<DynamicObject>> roleTaskMap = Arrays.stream(tasks).collect(
                    Collectors.groupingBy(e -> e.getLong("flowrurole.flowdefrole.id"), Collectors.toList()));
            roleTaskMap.forEach((roleDefId, roleTaskList) -> {
                handlerBatchTasksList.add(roleTaskList.stream().collect(
                        Collectors.groupingBy(e -> e.getLong("handler_id"), Collectors.toList())));
            });
            long optimizationEnd = System.currentTimeMillis();
            long optimizationTakeTime = optimizationEnd - optimizationStart;
            LOG.info("FlowHandlerBatchDomainService.getHandlerMergeTasks takes time {} ms,task size={}", optimizationTakeTime,tasks.length);
        }else{
            // Without merging, each task gets its own single-entry map keyed by handler.id, one
            // list element per task.
            for (DynamicObject ruTask : tasks) {
                Map<Long, List<DynamicObject>> handlerTaskMap = new HashMap<>(1);
                handlerTaskMap.put(ruTask.getLong("handler.id"), Collections.singletonList(ruTask));
                handlerBatchTasksList.add(handlerTaskMap);
            }
        }


    }

    /**
     * Defaults to epa_actevalobj_evalmsg. Evaluation messages choose a form by node type, and
     * formulation messages are checked last, so they win when a type is in both sets. For example,
     * an evaluation message with BATCH_ADJUSTSUMSCORE gives epa_evaladjustment.
     */
    protected String getMessageFormId(FlowRuMsgMergeEnum msgType, List<DynamicObject> abatchTasks, Long nodeType) {
        String formId = "epa_actevalobj_evalmsg";
        if (evalMsgs.contains(msgType)) {
            if (NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nodeType)) {
                formId = "epa_evaloverall";
            } else if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeType)) {
                formId = "epa_evaladjustment";
            } else {
                formId = "epa_actevalobj_evalmsg";
            }
        }
        if (formulateMsgs.contains(msgType)) {
            formId = "epa_indicatormsg";
        }
        return formId;
    }

    /**
     * For each process in a runnable status, calls runProcess for every node not in a blocked
     * status and every role in a runnable status; when runProcess returns true, all tasks of that
     * role receive a submit message.
     */
    private void runProcessAfterHandler(List<DynamicObject> handleProcs, List<DynamicObject> handleNodes,
                                        List<DynamicObject> handRoles) {

        // Groups nodes by process id after dropping those whose status blocks running.
        Map<Long, List<DynamicObject>> handleProcNodesMap = handleNodes.stream()
                .filter(e -> !getCanNotRunNodeStatus().contains(e.getString("nodestatus")))
                .collect(Collectors.toList())
                .stream().collect(Collectors.groupingBy(k -> k.getLong("flowruproc_id"), Collectors.toList()));

        // Groups roles by node id, keeping only those in a runnable status.
        Map<Long, List<DynamicObject>> handleNodeRolesMap = handRoles.stream()
                .filter(e -> getCanRunRoleStatus().contains(e.getString("rolestatus")))
                .collect(Collectors.toList())
                .stream().collect(Collectors.groupingBy(k -> k.getLong("flowrunode_id"), Collectors.toList()));

        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();

        handleProcs.stream()
                .filter(e -> getCanRunProcStatus().contains(e.getString("procstatus")))
                .collect(Collectors.toList())
                .stream().forEach(proc -> {
                    // A process or node with no remaining entries gets an empty list, so nothing
                    // runs for it.
                    List<DynamicObject> nodes = handleProcNodesMap.get(proc.getLong("id")) != null
                            ? handleProcNodesMap.get(proc.getLong("id")) : new ArrayList<>();

                    for (DynamicObject node : nodes) {
                        List<DynamicObject> roles = handleNodeRolesMap.get(node.getLong("id")) != null
                                ? handleNodeRolesMap.get(node.getLong("id")) : new ArrayList<>();
                        for (DynamicObject role : roles) {
                            boolean isRunNext = flowRuProcDomainService.runProcess(
                                    role.getLong("id"), node.getLong("id"),
                                    proc.getLong("id"), proc.getLong("actevalobj"));
                            if (isRunNext) {
                                // Only messaging failures are caught here, so one role's send
                                // error does not stop the rest; an exception from runProcess
                                // itself is not caught.
                                try {
                                    DynamicObject[] tasks = flowRuTaskEntityService.queryAllTaskByRoleId(role.getLong("id"));
                                    flowRuProcDomainService.submitTaskMessage(Arrays.stream(tasks).collect(Collectors.toList()));
                                } catch (Exception exp) {
                                    LOG.error("runProcessAfterHandler SendMessage Error:" + exp.getMessage(), exp);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Follows the interview variant for calibration groups, using formId epa_calibration and the
     * process record in both branches; a null list is treated as empty, which leaves ret
     * unchanged.
     */
    public void sendCalibrationMessageLogic(List<DynamicObject> taskList, FlowMsgMergeEnumBO msgEnumBO, SendMessageDTO dto, Map<Long, Boolean> ret) {
        if (taskList == null) {
            taskList = new ArrayList<>(10);
        }

        for (DynamicObject task : taskList) {
            long calibrationGroupId = task.getLong("flowruproc.actevalobj");
            List<Long> calibrationGroupIds = new ArrayList<>();
            calibrationGroupIds.add(calibrationGroupId);
            DynamicObject[] proc = new FlowRuProcEntityService().queryProcByEvaObjIds(calibrationGroupIds);
            FlowRuMsgMergeEnum msgEnum = msgEnumBO.getSingle();

            Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
            urlParams.put("formId", "epa_calibration");
            urlParams.put("taskId", String.valueOf(task.getLong("id")));
            urlParams.put("pkId", String.valueOf(calibrationGroupId));

            List<Long> userIds = Collections.singletonList(task.getLong("handler.id"));

            // 加入是否已经禁用 将不用发送信息
            Map<Long, Boolean> userEnableMap = batchQueryUserIsEnable(userIds);
            // The enabled check comes before custom parameters are merged; a skipped handler
            // writes nothing to ret.
            if (userEnableMap.get(task.getLong("handler.id")) == null
                    || !userEnableMap.get(task.getLong("handler.id"))) {
                continue;
            }

            if (null != msgEnumBO.getCusUrlParam() && !msgEnumBO.getCusUrlParam().isEmpty()) {
                msgEnumBO.getCusUrlParam().forEach((k, v) -> {
                    urlParams.put(k, v);
                });
            }

            Long templateId = msgEnum.getTemplateId();
            if (null != msgEnumBO.getCusTemplateId() && msgEnumBO.getCusTemplateId() > 0) {
                templateId = msgEnumBO.getCusTemplateId();
            }

            String msgTag = msgEnum.getTag();
            if (!HRStringUtils.isEmpty(msgEnumBO.getCusMsgTag())) {
                msgTag = msgEnumBO.getCusMsgTag();
            }
            int cusMsgType = msgEnumBO.getCusMsgType();
            try {
                // 回写消息不需要合并发送
                if (rollBackCopyMsgs.contains(msgEnum) || 2 == cusMsgType) {
                    // Rollback messages here carry a reason and modifier but no object name.
                    urlParams.put("reason", dto.getReason());
                    urlParams.put("modifyer",
                            UserServiceHelper.getCurrentUser("name").getString("name"));
                    // When no process is found nothing is sent, yet the task is still marked true
                    // below.
                    if (proc != null && proc.length > 0) {
                        RollbackMsgSendService rollbackMsgSendService = new RollbackMsgSendService();
                        rollbackMsgSendService.sendMessageWithUrl(templateId, userIds, proc[0], urlParams, msgTag);
                    }
                } else {
                    // The object name comes from the process record, or an empty string when no
                    // process is found.
                    urlParams.put("actevalobj",
                            proc != null && proc.length > 0 ? proc[0].getString("name") : "");
                    if (proc != null && proc.length > 0) {
                        MergeMsgSendService mergeMsgSendService = new MergeMsgSendService();
                        mergeMsgSendService.sendMessageWithUrl(templateId, userIds, proc[0], urlParams, msgTag);
                    }
                }
                ret.put(task.getLong("id"), true);
            } catch (Exception exp) {
                OpmcLogUtils.error("sendCalibrationMessageLogic", exp);
                ret.put(task.getLong("id"), false);
            }
        }
    }

	/**
	 * Orders tasks by createtime, oldest first; if reading or comparing the dates throws, the pair
	 * is logged and treated as equal.
	 */
	private static class SortByCreatetime implements Comparator<DynamicObject> {
		@Override
		public int compare(final DynamicObject o1, final DynamicObject o2) {
			try {
				Date a = o1.getDate("createtime");
				Date b = o2.getDate("createtime");
				return a.compareTo(b);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				return 0;
			}
		}
	}

}
