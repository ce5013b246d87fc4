/*
 * Consumes submit-task queue messages, which carry a taskIds list and a businessType. When
 * businessType equals the value of TaskTypeEnum.TASK_UPDATE, the tasks are loaded and their to-do
 * message status is refreshed. Any other value goes through cyclicDealSubmitTask under a data
 * lock. Errors are logged, and the message is acked on every path and never denied.
 */
package kd.opmc.pbs.business.application.impl.mq;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.util.CollectionUtils;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.utils.TodoMsgUtils;

/**
 * 提交任务Consumer
 */
public class SubmitTaskConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(SubmitTaskConsumer.class);

    @Override
    public void onMessage(Object body, String messageId, boolean b, MessageAcker messageAcker) {
        String msg = (String) body;

        LOGGER.info("SubmitTaskConsumer.onMessage messageId:{}",messageId);
        String lockPrefix = "SUBMIT";
        FlowRuProcBatchDomainService flowRuProcBatchDomainService = new FlowRuProcBatchDomainService();

        String taskIds = "";
        boolean ownsLock = false;
        try {
            Map<String, List<Long>> taskMap = SerializationUtils.fromJsonString(msg, Map.class);
            List<Long> taskIdList = taskMap.get("taskIds");
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();

            String taskType = "";
            // taskType holds the message's businessType. It is read with String.valueOf so a
            // non-string JSON value still compares, and a missing key leaves it empty, which
            // selects the submit branch.
            if(null !=taskMap.get("businessType")){
                taskType=String.valueOf(taskMap.get("businessType"));
            }
            //按消息业务类别处理：待办更新或提交任务
            if(taskType.equals(TaskTypeEnum.TASK_UPDATE.getValue())){
                DynamicObject[] tasks = flowRuTaskEntityService.loadTasksByIds(taskIdList);
                TodoMsgUtils.updateTodoMsgStatus(Arrays.asList(tasks));
            }else {
                FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
                if (!CollectionUtils.isEmpty(taskIdList)) {
                    taskIds = taskIdList.stream()
                            .map(Object::toString)
                            .collect(Collectors.joining(","));
                }
                // The lock key is "SUBMIT" plus the joined ids; for example, [5, 7] gives
                // "SUBMIT5,7". If the lock is not obtained, the tasks are skipped and the message
                // is still acked.
                Boolean isGetDataLock = flowRuProcBatchDomainService.getDataLock(lockPrefix+taskIds);
                if (isGetDataLock) {
                    flowRuProcBatchDomainService.setDataLock(lockPrefix+taskIds, "1");
                    ownsLock = true;
                    flowRuProcDomainService.cyclicDealSubmitTask(taskIdList);
                }
            }
        } catch (Exception ex) {
            LOGGER.error("【OPMC】-SubmitTaskConsumer onMessage error,message : {}", ex.getMessage());
        }finally {
            // "0" is written to the key only when this consumer set it to "1".
            if (ownsLock) {
                flowRuProcBatchDomainService.setDataLock(lockPrefix+taskIds, "0");
            }
        }
        messageAcker.ack(messageId);
    }
}
