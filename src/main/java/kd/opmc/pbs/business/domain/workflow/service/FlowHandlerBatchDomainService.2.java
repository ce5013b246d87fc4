/*
 * Assigns handlers to cross-assessment workflow tasks in a batch, after the process has started.
 * It loads the requested tasks, their roles and every non-co task of those roles, then passes them
 * to the inherited getModifyHandlerCrossTasks, which returns the tasks to handle. It adds missing
 * indicator entries to those tasks, sets their statuses and saves tasks, roles, nodes and
 * processes in one transaction. Afterwards it deletes old assignments, records a success entry for
 * each request without an error, sends messages and advances the process.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.CrossTaskHandleVo;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;

/**
 * Reuses the role, status, messaging and deletion helpers of FlowHandlerDomainService and adds the
 * batch entry point on top of them.
 */
public class FlowHandlerBatchDomainService extends FlowHandlerDomainService{

    private static final Log LOG = LogFactory.getLog(FlowHandlerBatchDomainService.class);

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
        // If any save fails, the exception is logged and the whole transaction is rolled back, but
        // the method still goes on and reports success for requests without an error entry.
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

}
