/*
 * Declares the extension point for watching workflow task status, given the task records and the
 * evaluation objects queried for them. The getInstance helper looks up the implementation through
 * ServiceFactory.
 */
package kd.opmc.pbs.business.domain.workflow.outService;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;

/**
 * 工作流待办扩展自定义
 *
 **/
public interface IWorkFlowTaskOutService {

    @Deprecated
    static IWorkFlowTaskOutService getInstance() {
        return ServiceFactory.getService(IWorkFlowTaskOutService.class);
    }

    /**
     * 工作流待办状态监听扩展方法
     *
     * @param taskDyns         任务对象集
     * @param evaObjIs         根据任务,查询绩效对象
     * @return nodeId=实体对象集
     */
    Map<Object, Object> taskStatusMonitor(DynamicObject[] taskDyns,DynamicObject[] evaObjIs);
}
