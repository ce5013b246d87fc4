/*
 * Publishes a batch of start ids to opmc_pbs_startprocess_queue as one JSON message. The message
 * carries the ids, a businessType, the taskType and the send time, and StartProcessConsumer reads
 * it back by the batchStartIds key. The batch task rows are marked PUSHED before the publish call
 * and reset to UNPROCESS if any step throws, so a failed send does not leave them marked as
 * pushed. The publisher is closed in finally once it has been created.
 */
package kd.opmc.pbs.business.application.impl.mq;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 启动流程Publisher
 */
public class StartProcessPublisher {
    private static final Log LOGGER = LogFactory.getLog(StartProcessPublisher.class);

    /**
     * A null or empty list returns before any publisher is created, so nothing is sent and no
     * status changes.
     */
    public static void publish(List<Long> batchStartIdList, String taskType) {

        if (CollectionUtils.isEmpty(batchStartIdList)) {
            return;
        }
        LOGGER.info("【OPMC】-begin startprocess publish");
        //实例化简单队列PUB对象
        MessagePublisher pub = MQFactory.get().createSimplePublisher("opmc", "opmc_pbs_startprocess_queue");
        BatchStartEvalEntityService batchStartEvalEntityService = new BatchStartEvalEntityService();
        try {
            //json对象
            JSONObject paramJsonObject = new JSONObject();
            //消息内容
            paramJsonObject.put("batchStartIds", batchStartIdList);
            //流程类别
            if (HRStringUtils.equals(taskType, TaskTypeEnum.INDICATOR_START.getValue())
                    || HRStringUtils.equals(taskType, TaskTypeEnum.EVAL_START.getValue())
                    || HRStringUtils.equals(taskType, TaskTypeEnum.CALIBRATION_START.getValue())) {
                paramJsonObject.put("businessType", "20");
            } else {
                paramJsonObject.put("businessType", "10");
            }
            paramJsonObject.put("taskType", taskType);
            //推送时间
            paramJsonObject.put("pushTime", System.currentTimeMillis());
            //更新批量任务为已推送状态
            batchStartEvalEntityService.updateBatchTaskStatus(batchStartIdList, TaskStatusEnum.PUSHED);
            //发消息
            pub.publish(HRJSONUtils.toString(paramJsonObject));
        } catch (Exception ex) {
            //更新批量任务为未处理状态
            batchStartEvalEntityService.updateBatchTaskStatus(batchStartIdList, TaskStatusEnum.UNPROCESS);
            // Exceptions are logged and not rethrown, so a caller cannot tell a failed publish
            // from a successful one.
            LOGGER.error("【OPMC】-StartProcessPublisher publish error,message : {0}", ex.getMessage());
        } finally {
            //关闭对象
            pub.close();
            LOGGER.info("StartProcessPublisher.close");
        }
        LOGGER.info("【OPMC】-end startprocess publish");
    }
}
