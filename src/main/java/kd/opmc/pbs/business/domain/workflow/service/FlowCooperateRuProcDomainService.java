/*
 * Handles a submit on a collaborative workflow task. It marks the submitted task processed and
 * expires the competing collaborative tasks tied to the same host task. When the role's out-flow
 * rule is first-submit, it also expires every other collaborative task in the role.
 * dealTaskStatusForSubmit drives the sequence: it lets dealOtherCoopTasks extend a shared list of
 * tasks to save, and asks judeIsRoleHasPendingTask whether the role can move on. All changed tasks
 * are saved in one batch before the role status is re-evaluated. The tasks whose to-do messages
 * need syncing are returned to the caller.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowDefRoleOutEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * @Description 协同提交处理流程领域服务
 */
public class FlowCooperateRuProcDomainService {

    /**
     * @deprecated 获取Domain Service实例
     */
    @Deprecated
    public static FlowCooperateRuProcDomainService getInstance() {
        // Resolves the instance through ServiceFactory rather than constructing it directly.
        return ServiceFactory.getService(FlowCooperateRuProcDomainService.class);
    }


    /**
     * 处理任务状态，处理中的协同任务需要维护主任务状态为已处理，并将同任务组的其他协同任务状态扭转为已失效
     * @param task -- 协同含有提交并流转按钮的任务实体
     * @return --需要同步待办消息的任务列表
     */
    protected List<DynamicObject> dealTaskStatusForSubmit(DynamicObject task) {
        // needSaveTaskList collects tasks for the single batch save near the end;
        // needSyncTodoMsgTaskList is the return value and is filled separately from it.
        List<DynamicObject> needSaveTaskList = new ArrayList<>(10);
        List<DynamicObject> needSyncTodoMsgTaskList = new ArrayList<>(10);
        // One timestamp and one user id are read once, so the submitted task and its host task
        // record the same processing time and operator.
        Date currentDate = new Date();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        //将当前任务置为已处理
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        // The status is changed in memory only here; each branch below persists the task with
        // saveOne.
        flowRunSupDomainService.updateTaskStatus(task, FlowRuTaskStatusEnum.PROCESSED.getCode(), currentDate, currentUserId);
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();

        //若参与人是协同任务人，则要获取主任务并更新，以及将同主任务下的其他协同任务更新为已失效
        if (task.getBoolean("iscotask")) {
            flowRuTaskEntityService.saveOne(task);
            //获取主任务
            Long hostTaskId = task.getLong("hosttask.id");
            DynamicObject mainTask = flowRuTaskEntityService.queryTaskByPk(hostTaskId);
            flowRunSupDomainService.updateTaskStatus(mainTask, FlowRuTaskStatusEnum.PROCESSED.getCode(), currentDate, currentUserId);
            mainTask.set("iscohandlerdeal", Boolean.TRUE);
            flowRuTaskEntityService.saveOne(mainTask);
            //协同任务
            DynamicObject[] coopTasks = flowRuTaskEntityService.loadCoopTasksByMainTaskIds(Collections.singletonList(hostTaskId));
            // Every collaborative task of the same host except the submitted one is expired. For
            // example, host 10 with co-tasks 11, 12 and 13, where 12 is submitted, leaves 11 and
            // 13 to expire.
            DynamicObject[] needUpdateCoopTasks = Arrays.stream(coopTasks).filter(ct -> ct.getLong("id") != task.getLong("id")).toArray(DynamicObject[]::new);
            if (needUpdateCoopTasks.length > 0) {
                flowRunSupDomainService.updateTaskStatus(needUpdateCoopTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());
                needSaveTaskList.addAll(Arrays.asList(needUpdateCoopTasks));
            }
            // The sync list copies needSaveTaskList at this point. It holds the expired siblings,
            // but not the submitted task or the host; tasks that dealOtherCoopTasks adds later are
            // appended after that call.
            needSyncTodoMsgTaskList.addAll(needSaveTaskList);
        } else {
            //若参与人是主任务处理人，则标记为非协同人处理，并将其下的协同任务置为已失效
            task.set("iscohandlerdeal", Boolean.FALSE);
            flowRuTaskEntityService.saveOne(task);
            // Here the submitted task is itself the host, so its own id finds its collaborative
            // tasks.
            Long hostTaskId = task.getLong("id");
            DynamicObject[] coopTasks = flowRuTaskEntityService.loadCoopTasksByMainTaskIds(Collections.singletonList(hostTaskId));
            if (coopTasks.length > 0) {
                flowRunSupDomainService.updateTaskStatus(coopTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());
                needSaveTaskList.addAll(Arrays.asList(coopTasks));
            }
            // Unlike the collaborative branch, the submitted task itself is returned for syncing,
            // ahead of its expired collaborative tasks.
            needSyncTodoMsgTaskList.add(task);
            needSyncTodoMsgTaskList.addAll(needSaveTaskList);
        } 
        //处理同流程角色下的其他协同任务
        long ruRoleId = task.getLong("flowrurole.id");
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        DynamicObject ruRole = flowRuRoleEntityService.queryRuRoleByPk(ruRoleId);
        // Tasks expired by the role's out-flow rule are appended to needSaveTaskList after the
        // sync list was built, so those not yet in the sync list are added to it below.
        int sizeBeforeOtherCoop = needSaveTaskList.size();
        dealOtherCoopTasks(task, ruRoleId, ruRole, needSaveTaskList);
        Set<Long> syncTaskIds = needSyncTodoMsgTaskList.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        for (DynamicObject otherCoopTask : needSaveTaskList.subList(sizeBeforeOtherCoop, needSaveTaskList.size())) {
            if (syncTaskIds.add(otherCoopTask.getLong("id"))) {
                needSyncTodoMsgTaskList.add(otherCoopTask);
            }
        }

        //保存所有需要更新的任务
        if (!CollectionUtils.isEmpty(needSaveTaskList)) {
            // Saved after dealOtherCoopTasks, so one batch persists both the sibling expirations
            // and the role-wide expirations.
            flowRuTaskEntityService.save(needSaveTaskList.toArray(new DynamicObject[0]));
        }

        //校验角色是否满足扭转条件
        FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
        // The role turns RUNNING when its turnover condition is met. Failing that, it turns
        // RUNNING when no pending task remains under it.
        if (flowRuProcDomainService.checkIsMetTurnOverCondition(ruRoleId, ruRole)) {
            ruRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
            flowRuRoleEntityService.saveOne(ruRole);
        } else {
            //不满足角色扭转条件时，若角色下已没有待处理的任务，角色状态也要流转为处理中
            Map<Long, Boolean> rolePendingMap = judeIsRoleHasPendingTask(Collections.singletonList(ruRoleId));
            // The map has an entry for every requested id, so get never returns null here. The
            // pending query reads stored tasks, so it has to follow the batch save above.
            if (!rolePendingMap.get(ruRoleId)) {
                ruRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                flowRuRoleEntityService.saveOne(ruRole);
            }
        }
        return needSyncTodoMsgTaskList;
    }

    /**
     * 处理同角色下的其他协同任务
     * @param task -- 协同含有提交并流转按钮的任务实体
     * @param ruRoleId -- 任务所属角色id
     * @param ruRole -- 任务所属角色实体
     * @param needSaveTaskList -- 需要持久化的任务列表
     */
    protected void dealOtherCoopTasks(DynamicObject task, long ruRoleId, DynamicObject ruRole, List<DynamicObject> needSaveTaskList) {
        // The out-flow code of the role definition chooses the behaviour. A cross-node role is
        // forced to ALL_HANDLER, which falls to the default case and changes nothing.
        String outFlow = ruRole.getString("flowdefrole.outflow");
        FlowDefRoleOutEnum outEnum = FlowDefRoleOutEnum.getOutEnumByCode(outFlow);
        //跨节点角色按全部处理人方式处理
        if (ruRole.getBoolean("iscrossrole")) {
            outEnum = FlowDefRoleOutEnum.ALL_HANDLER;
        }
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        switch (outEnum) {
            case FIRST_SUBMIT:
                //获取该角色下同是协同任务的其他任务，置为已失效
                QFilter qFilter = new QFilter("flowrurole.id", "=", ruRoleId);
                qFilter.and("iscotask", "=", Boolean.TRUE).and("id", "!=", task.getLong("id"));
                DynamicObject[] toUpdateCoopTaskDyns = flowRuTaskEntityService.loadTasksByCusFilter(qFilter);
                FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
                flowRunSupDomainService.updateTaskStatus(toUpdateCoopTaskDyns, FlowRuTaskStatusEnum.EXPIRED.getCode());
                needSaveTaskList.addAll(Arrays.asList(toUpdateCoopTaskDyns));
                break;
            default:break;
        }
    }

    /**
     * 判断角色下是否还有待处理的任务
     * @param roleIdList --流程角色id
     * @return --角色下是否有待处理任务的boolean值
     */
    protected Map<Long, Boolean> judeIsRoleHasPendingTask(List<Long> roleIdList) {
        // One query fetches the pending tasks of all listed roles, then each requested id gets
        // TRUE or FALSE. For example, roles [5, 7] with a pending task only under 5 give {5=TRUE,
        // 7=FALSE}. Duplicate ids collapse into one entry.
        Map<Long, Boolean> resultMap = new HashMap<>(16);
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        QFilter qFilter = new QFilter("flowrurole.id", "in", roleIdList);
        qFilter.and("taskstatus", "=", FlowRuTaskStatusEnum.PENDING.getCode());
        DynamicObject[] taskDyns = flowRuTaskEntityService.query("id,flowrurole.id", new QFilter[]{qFilter});
        Set<Long> hasPendingTaskRoleIdSet = Arrays.stream(taskDyns).map(e -> e.getLong("flowrurole.id")).collect(Collectors.toSet());
        for (Long roleId : roleIdList) {
            if(hasPendingTaskRoleIdSet.contains(roleId)) {
                resultMap.put(roleId, Boolean.TRUE);
            } else {
                resultMap.put(roleId, Boolean.FALSE);
            }
        }
        return resultMap;
    }
}
