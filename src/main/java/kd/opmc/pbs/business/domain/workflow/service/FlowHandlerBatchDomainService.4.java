/*
 * Reassigns and removes handlers on workflow tasks of processes that are already running, in
 * batch. Both public methods collect task, role and activity-object ids from the DTOs and load the
 * matching tasks and roles. They then hand everything to the inherited assembleStatus, which
 * rewrites task and role status and fills shared node and process lists. Those records are saved
 * in one transaction, then runProcessAfterHandler advances the processes. The modify path saves
 * new and changed tasks first, then runs the delete path on the same DTOs, then refreshes role
 * status and sends handler messages.
 */
package kd.opmc.pbs.business.domain.workflow.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;

/**
 * Builds on FlowHandlerDomainService for the lookup and status helpers (getRoleDefOp,
 * getTaskHandlerNames, assembleStatus, runProcessAfterHandler and others) and adds only the batch
 * orchestration.
 */
public class FlowHandlerBatchDomainService extends FlowHandlerDomainService {

    private static final Log LOG = LogFactory.getLog(FlowHandlerBatchDomainService.class);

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
        } finally {
            required.close();
        }
        //删除不需要的异动记录和任务
        deleteHandlerAfterStartProcess(dtos);
        // Every DTO gets a success entry regardless of the transaction result; entries added by
        // assembleStatus stay in the list alongside them.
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

}
