/*
 * Private helpers for a batch workflow handler that extends FlowHandlerDomainService. They resolve
 * handler user ids to name and number, load evaluation and interview objects by id into id-keyed
 * maps, map runtime roles to role definition names, and test role, node, proc and task status
 * codes. The assemble methods change status fields on the DynamicObjects they are given, in place:
 * task status on indicator nodes, node status from the node's roles, and proc status from the
 * proc's nodes. The status-set getters build a new HashSet on every call.
 */
package kd.opmc.pbs.business.domain.workflow.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowDefRoleOutEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

// Helpers that look up handler names and evaluation objects, and that judge and update the status
// of roles, nodes, procs and tasks in a batch workflow flow.
public class FlowHandlerBatchDomainService extends FlowHandlerDomainService {
    /**
     * Node types whose tasks expire once any task of the same role has been processed. Tested
     * first in assembleIndicatorAuditNodeTaskStaus, before the INDICATOR_AUDIT rules.
     */
    private static final HashSet<Long> indicatorWorkflowFlowOutNodeType = new HashSet<>(
            Arrays.asList(NodeTypeConstants.INDICATOR_FORMULATE, NodeTypeConstants.INDICATOR_CONFIRM));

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
}
