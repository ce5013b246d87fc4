/*
 * Adds handlers to workflow roles after a process has started, and checks and rebuilds run-time
 * statuses when handlers are removed across nodes. addHandlerAfterStartProcess loads the roles'
 * non-co tasks and adds the EPA cooperators to the handler list. It then builds the tasks to add
 * or change and hands them to status assembly, which fills the node and process lists. Tasks,
 * roles, nodes and processes are saved in one transaction, and sendMessageAfterHandler and
 * runProcessAfterHandler run after it closes. The private assembleStatus walks process, node,
 * role, task and DTO in that nesting, adding one result per DTO to the shared errorInfos list.
 */
package kd.opmc.pbs.business.domain.workflow.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ais.util.CollectionUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;

public class FlowHandlerBatchDomainService extends FlowHandlerDomainService {

    private static final Log LOG = LogFactory.getLog(FlowHandlerBatchDomainService.class);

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


}
