/*
 * Adds and removes cross-task handlers on workflows that are already running, in batches of
 * assignment parameters. The add path loads the roles and their non-co tasks, builds handler tasks
 * through inherited helpers, and appends any missing indicator entries. It then derives task, node
 * and process status and saves everything in one transaction, after which it sends messages and
 * runs the process. The delete path groups requests per task and derives status in the
 * cross-delete mode. Inside one transaction it expires the co tasks of expired hosts, removes the
 * indicator entries, updates evaluation records and creates process info. Both paths return the
 * results that the helpers collect.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.CrossTaskHandleVo;
import kd.opmc.pbs.business.external.epa.IEPAActEvalRecordService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActEvalRecordServiceImpl;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

/**
 * Batch variant of FlowHandlerDomainService. Unqualified helpers such as assembleStatus,
 * getRoleDefOp and runProcessAfterHandler are not declared here, so they come from the superclass
 * chain; the static message sets and map are shared read-only state built once per class load.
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

}
