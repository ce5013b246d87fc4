/*
 * Builds report DataSets for a running workflow. Node rows of a process or of a single node are
 * left-joined to their role rows and, in three of the queries, those rows are left-joined again to
 * non-collaborative task rows. Each report opens the node set ordered by index and joins roles
 * ordered by turnoversort. A fixed column list is then projected with select before finish.
 * Intermediate DataSets are closed in finally blocks, while the finished set is returned open to
 * the caller. A separate method passes activity-name lookups to the EPA activity service.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.external.epa.IEPAAssessActivityService;
import kd.opmc.pbs.business.external.epa.impl.EPAAssessActivityServiceImpl;

/**
 * @Description 流程运行时监控领域服务
 */
public class FlowRuMonitorDomainService {

    /**
     * Logs the node ids that are later used to filter role rows.
     */
    private static final Log LOG = LogFactory.getLog(FlowRuMonitorDomainService.class);

    /**
     * @deprecated 获取Domain Service实例
     */
    @Deprecated
    public static FlowRuMonitorDomainService getInstance() {
        // Resolves the shared instance through ServiceFactory.
        return ServiceFactory.getService(FlowRuMonitorDomainService.class);
    }


    /**
     * 通过ids 获取活动名称map
     * @param ids ids 集合
     * @return java.util.Map<java.lang.Long,java.lang.String>
     **/
    public Map<Long, String> queryActivityNameByIds(List<Long> ids) {
        // A new EPAAssessActivityServiceImpl is created on every call, and its id-to-name map is
        // returned unchanged.
        IEPAAssessActivityService iepaAssessActivityService = new EPAAssessActivityServiceImpl();
        return iepaAssessActivityService.queryActivityNameByIds(ids);
    }
    /**
     * 获取流程节点运行时的数据集
     * @param procRuId -- 流程运行id
     * @return kd.bos.algo.DataSet
     *          数据集字段：runodebasedata、nodename、nodestatus、nodeweight、iscrossnode、roleweight、rurolebasedata、roletype、rolestatus
     */
    public DataSet queryFlowNodeReportDataSet(Long procRuId) {
        //节点运行库信息
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        // Node ids are read first so the role query can be limited to this process's nodes. When
        // nothing is found, ids stays the preallocated empty list.
        DynamicObject[] dynamicObjects = flowRuNodeEntityService.queryOriginalArray("id", new QFilter[]{new QFilter("flowruproc", "=", procRuId)});
        List<Long> ids = new ArrayList<>(16);
        if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
            ids = Arrays.stream(dynamicObjects).map(dyc -> dyc.getLong("id")).collect(Collectors.toList());
        }
        LOG.info("=======================flowrunode filter:{}=================",ids);
        //定义数据集
        DataSet nodeRuntime = null;
        try {
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            // The index column only drives the ordering and is left out of the final select.
            nodeRuntime = flowRuNodeEntityService.queryDataSet("pbs_flowrunode",
                    "id as runodebasedata, name as nodename, nodeweight, nodestatus, index, iscrossnode",
                    new QFilter[]{new QFilter("flowruproc", "=", procRuId)},
                    "index");
            //关联角色运行库信息
            return nodeRuntime.leftJoin(flowRuRoleEntityService.queryDataSet("pbs_flowrurole",
                                    "id as rurolebasedata, roletype, roleweight, rolestatus, flowrunode",
                                    ids.isEmpty() ? null : new QFilter[]{new QFilter("flowrunode", "in", ids)},
                                    "turnoversort"))
                    .on("runodebasedata", "flowrunode")
                    .select(new String[]{"runodebasedata", "nodename", "nodestatus", "nodeweight", "iscrossnode", "roleweight", "rurolebasedata", "roletype", "rolestatus"})
                    .finish();
        } finally {
            //释放资源
            if (nodeRuntime != null) {
                // Only the node input set is closed; the finished join returned above is a
                // different set and stays open for the caller.
                nodeRuntime.close();
            }
        }
    }

    /**
     * 获取流程运行时信息dataset
     * @param procRuId -- 流程运行id
     * @return DataSet --运行时数据集
     */
    public DataSet queryFlowRuntimeReportDataSet(Long procRuId) {
        //定义数据集
        DataSet nodeRuntime = null;
        // roleRuntime is the node-role join that feeds the task join, so it must be closed in
        // finally as well.
        DataSet roleRuntime = null;
        try {
            //节点运行库信息
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            // Here roles are filtered directly by flowruproc rather than by node ids. The role
            // name column is fetched but dropped by select.
            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            // Tasks are filtered only by iscotask != 1, not by process. The left join on
            // rurolebasedata keeps only the tasks of this process's roles and keeps roles without
            // tasks with null task columns. Unlike the other reports, the output also carries
            // iscotask and hosttask.id.
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            //按index排序main
            nodeRuntime = flowRuNodeEntityService.queryDataSet("pbs_flowrunode",
                    "id as runodebasedata, name as nodename, nodeweight, nodestatus, index, iscrossnode",
                    new QFilter[]{new QFilter("flowruproc", "=", procRuId)},
                    "index");
            //角色运行库信息-- no-main
            roleRuntime = nodeRuntime.leftJoin(flowRuRoleEntityService.queryDataSet("pbs_flowrurole",
                            "id as rurolebasedata, name, roletype, roleweight, rolestatus, flowrunode",
                            new QFilter[]{new QFilter("flowruproc", "=", procRuId)},
                            "turnoversort"))
                    .on("runodebasedata", "flowrunode")
                    .select(new String[]{"runodebasedata", "nodename", "nodestatus", "nodeweight", "iscrossnode", "roleweight", "rurolebasedata", "roletype", "rolestatus"})
                    .finish();
            //任务运行库信息-- no-main
            return roleRuntime.leftJoin(flowRuTaskEntityService.queryDataSet("pbs_flowrutask",
                            "id as rutaskbasedata, handler as taskhandler, taskstatus, updatestatustime, flowrurole,iscotask,hosttask.id",
                            new QFilter[]{new QFilter("iscotask", "!=", "1")},
                            "taskstatus"))
                    .on("rurolebasedata", "flowrurole")
                    .select(new String[]{"runodebasedata", "nodename", "nodestatus", "nodeweight", "iscrossnode", "rurolebasedata", "roletype", "rolestatus", "roleweight", "rutaskbasedata", "taskhandler", "taskstatus", "updatestatustime","iscotask","hosttask.id"})
                    .finish();
        } finally {
            //释放资源
            if (nodeRuntime != null) {
                // Both intermediate sets are closed on every exit; the returned task join stays
                // open.
                nodeRuntime.close();
            }
            if (roleRuntime != null) {
                roleRuntime.close();
            }
        }
    }


    /**
     * 获取流程角色运行时信息dataset
     * @param nodeRuId -- 流程节点运行id
     * @return DataSet --运行时数据集
     *  rurolebasedata 角色ID                 roletype 角色类型          rolestatus 角色状态                
     *  taskstatus 任务状态                    taskhandler 处理人            updatestatustime 状态更新时间  
     *  turnoversort 扭转顺序                 
     */
    public DataSet queryFlowRuntimeNodeReportDataSet(Long nodeRuId) {
        //定义数据集
        DataSet nodeRuntime = null;
        // Same shape as the process report but scoped to one node. The node is matched by id and
        // its roles by flowrunode.id, and turnoversort is kept in the output so callers can see
        // the role order.
        DataSet roleRuntime = null;
        try {
            //节点运行库信息
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            // Task rows again exclude collaborative tasks and are sorted by taskstatus. No
            // iscotask or hosttask columns are selected here.
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            //按index排序main
            nodeRuntime = flowRuNodeEntityService.queryDataSet("pbs_flowrunode",
                    "id as runodebasedata, name as nodename, nodeweight, nodestatus, index, iscrossnode",
                    new QFilter[]{new QFilter("id", "=", nodeRuId)}, "index");
            //角色运行库信息-- no-main
            roleRuntime = nodeRuntime.leftJoin(flowRuRoleEntityService.queryDataSet("pbs_flowrurole",
                            "id as rurolebasedata, " +
                                    "name, roletype, roleweight, " +
                                    "rolestatus, " +
                                    "turnoversort, " +
                                    "flowrunode",
                            new QFilter[]{new QFilter("flowrunode.id", "=", nodeRuId)},
                            "turnoversort"))
                    .on("runodebasedata", "flowrunode")
                    .select(new String[]{"runodebasedata", "nodename", "nodestatus", "nodeweight", "iscrossnode", "roleweight", "rurolebasedata", "roletype", "rolestatus","turnoversort"})
                    .finish();
            //任务运行库信息-- no-main
            return roleRuntime.leftJoin(flowRuTaskEntityService.queryDataSet("pbs_flowrutask",
                            "id as rutaskbasedata, handler as taskhandler, taskstatus, updatestatustime, flowrurole",
                            new QFilter[]{new QFilter("iscotask", "!=", "1")},
                            "taskstatus"))
                    .on("rurolebasedata", "flowrurole")
                    .select(new String[]{"runodebasedata", "nodename", "nodestatus", "nodeweight", "iscrossnode", "rurolebasedata", "roletype", "rolestatus", "roleweight","turnoversort", "rutaskbasedata", "taskhandler", "taskstatus", "updatestatustime"})
                    .finish();
        } finally {
            //释放资源
            if (nodeRuntime != null) {
                // Closes the node input and the node-role join; the returned set is left open.
                nodeRuntime.close();
            }
            if (roleRuntime != null) {
                roleRuntime.close();
            }
        }
    }


    /**
     * 获取流程运行时信息dataset
     * @param procRuId -- 流程运行id
     * @return DataSet --运行时数据集
     */
    public DataSet queryFlowTaskReportDataSet(Long procRuId) {
        //节点运行库信息
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        // As in queryFlowNodeReportDataSet, the node ids of the process limit the role query, with
        // a null filter array when the process has no nodes.
        DynamicObject[] dynamicObjects = flowRuNodeEntityService.queryOriginalArray("id", new QFilter[]{new QFilter("flowruproc", "=", procRuId)});
        List<Long> ids = new ArrayList<>(16);
        if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
            ids = Arrays.stream(dynamicObjects).map(dyc -> dyc.getLong("id")).collect(Collectors.toList());
        }
        LOG.info("=======================flowrunode filter:{}=================",ids);
        //定义数据集
        DataSet nodeRuntime = null;
        DataSet roleRuntime = null;
        try {
            //节点运行库信息
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            // Tasks must have iscotask equal to 0 and a status other than EXPIRED. Both filters go
            // in one array, so expired tasks are left out of this report as well as collaborative
            // ones.
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            //按index排序main
            nodeRuntime = flowRuNodeEntityService.queryDataSet("pbs_flowrunode",
                    "id as runodebasedata, name as nodename, nodeweight, nodestatus, index, iscrossnode",
                    new QFilter[]{new QFilter("flowruproc", "=", procRuId)},
                    "index");
            //角色运行库信息-- no-main
            roleRuntime = nodeRuntime.leftJoin(flowRuRoleEntityService.queryDataSet("pbs_flowrurole",
                            "id as rurolebasedata, name, roletype, roleweight, rolestatus, flowrunode",
                            ids.isEmpty() ? null : new QFilter[]{new QFilter("flowrunode", "in", ids)},
                            "turnoversort"))
                    .on("runodebasedata", "flowrunode")
                    .select(new String[]{"runodebasedata", "nodename", "nodestatus", "nodeweight", "iscrossnode", "roleweight", "rurolebasedata", "roletype", "rolestatus"})
                    .finish();
            //任务运行库信息-- no-main
            return roleRuntime.leftJoin(flowRuTaskEntityService.queryDataSet("pbs_flowrutask",
                            "id as rutaskbasedata, handler as taskhandler, taskstatus, updatestatustime, flowrurole",
                            new QFilter[]{new QFilter("iscotask", "=", "0"), new QFilter("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode())},
                            "taskstatus"))
                    .on("rurolebasedata", "flowrurole")
                    .select(new String[]{"runodebasedata", "nodename", "nodestatus", "nodeweight", "iscrossnode", "rurolebasedata", "roletype", "rolestatus", "roleweight", "rutaskbasedata", "taskhandler", "taskstatus", "updatestatustime"})
                    .finish();
        } finally {
            //释放资源
            if (nodeRuntime != null) {
                // Both intermediate sets are released here; the caller owns the returned DataSet
                // and must close it.
                nodeRuntime.close();
            }
            if (roleRuntime != null) {
                roleRuntime.close();
            }
        }
    }
}
