/*
 * Finds the tasks that one handler can process together with a given task. It loads the task and
 * then its running node. Only when the node definition's type is the batch score summary type and
 * the task is not expired does it query tasks with the same handler and activity. Unless the task
 * is a cross evaluation, the query is also narrowed to the same node definition and turnover sort,
 * and any caller filter is added. Every other case returns an empty array, and taskUnicodeMap is
 * never read.
 */
package kd.opmc.pbs.business.domain.workflow.outService.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.outService.IFlowRuTaskOutService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 工作流待办外部接口实现类-扩展
 *
 */
public class FlowRuTaskOutExtServiceImpl implements IFlowRuTaskOutService {

    @Override
    public DynamicObject[] getBatchTaskDtailsExt(Long taskId, QFilter cusFilter, Map<Long, String> taskUnicodeMap) {
        // This empty array is the result whenever the batch conditions fail, so callers get an
        // empty array rather than null.
        DynamicObject[] taskDyns = new DynamicObject[0];
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject taskDyo=flowRuTaskEntityService.queryTaskByPk(taskId);
        // 获取当前节点
        long ruNodeId = taskDyo.getLong("flowrunode.id");
        FlowRuNodeEntityService flowRuNodeEntityService=new FlowRuNodeEntityService();
        DynamicObject flowRuNodeDyn=flowRuNodeEntityService.queryRuNodeByPk(ruNodeId);
        // 节点类型为批量评分汇总且任务未过期时批量查询，否则返回空数组
        if (NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(flowRuNodeDyn.getLong("flownodedef.nodetype.id"))
                && !taskDyo.getString("taskstatus").equals(FlowRuTaskStatusEnum.EXPIRED.getCode())) {
            QFilter taskFilter = new QFilter("handler", "=", taskDyo.getDynamicObject("handler").getLong("id"));
            taskFilter.and("activity", "=", Long.valueOf(taskDyo.getLong("activity")));
            // For a cross-evaluation task only the handler and activity limit the query, so tasks
            // from other node definitions and turnover sorts also match.
            if (!taskDyo.getBoolean("iscrossevaluate")) {
                taskFilter.and("flowrunode.flownodedef.id", "=", Long.valueOf(taskDyo.getLong("flowrunode.flownodedef.id")));
                taskFilter.and("flowrurole.turnoversort", "=", Long.valueOf(taskDyo.getLong("flowrurole.turnoversort")));
            }
            // cusFilter is optional, and a null value leaves the base filter unchanged.
            if (null != cusFilter) {
                taskFilter.and(cusFilter);
            }
            taskDyns = flowRuTaskEntityService.loadTasksByCusFilter(taskFilter);
            return taskDyns;
        }
        return taskDyns;
    }
}
