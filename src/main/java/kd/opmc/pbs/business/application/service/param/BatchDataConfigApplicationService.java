/*
 * Reads batch-size settings from pbs_batchdataconfig. A setting is the row whose number equals the
 * key (for example "CONCURRENT_QUERY_ROLECOUNT" or "STARTWORKFLOW_MQ_PERCOUNT"), and its size is
 * the field num. Callers fall back to their own default when no row exists or num is not positive.
 */
package kd.opmc.pbs.business.application.service.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.param.entityservice.BatchDataConfigEntityService;

/**
 * 批量数据配置Service
 */
public class BatchDataConfigApplicationService {

    /**
     * 按配置标识获取批量数据配置，不存在时返回null
     */
    public DynamicObject getBatchDataConfigByKey(String key) {
        return new BatchDataConfigEntityService().queryOne("id,number,num", new QFilter("number", QCP.equals, key));
    }
}
