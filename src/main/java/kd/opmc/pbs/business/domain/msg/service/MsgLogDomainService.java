/*
 * Keeps message log records in step with what happened to each sent message. recordLogs writes the
 * first logs right after a send, as WAITING with the returned message id or as FAILED without one.
 * Later status callbacks arrive through updateMsgLogsByMsgId, which buffers them as JSON in a
 * distributed cache list under a distributed lock and writes them to the database in batches. When
 * the lock or the cache fails, it falls back to updateMsgLogsByMsgIdDB, which updates at once or
 * retries on a small background pool. updateMsgLogsByMsgIdAsync applies whatever is buffered
 * without taking the lock.
 */
package kd.opmc.pbs.business.domain.msg.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.msg.entityservice.MsgLogEntity;
import kd.opmc.pbs.business.domain.msg.service.dto.MessageCenterCallBackDto;
import kd.opmc.pbs.common.enums.MsgLogStatusEnum;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

public class MsgLogDomainService {
    private static final Log LOG = LogFactory.getLog(MsgLogDomainService.class);
    /**
     * Shared by all instances for delayed retries; it holds three threads and stays null if the
     * static block could not create it.
     */
    private static ThreadPool threadPool = null;

    /**
     * Names both the cached callback list and the distributed lock that guards it.
     */
    private static final String OPMC_PBS_MSG_LOG_LIST_KEY = "opmcPbsMsgLogListKey";

    static {
        try {
            threadPool = ThreadPools.newFixedThreadPool("OPMC_PBS_MSGLOG_SERVICE_POOL", 3);
        } catch (Exception e) {
            LOG.error("OPMC_PBS_MSGLOG_SERVICE_POOL create error", e);
        }
    }

    @Deprecated
    public static MsgLogDomainService getInstance() {
        return (MsgLogDomainService)ServiceFactory.getService(MsgLogDomainService.class);
    }

    public MsgLogDomainService() {
    }

    public void recordLogs(DynamicObject msgTemplate, MessageInfo messageInfo, Map<String, Object> result, Map<String, String> urlParams) {
        MsgLogEntity msgLogEntity = new MsgLogEntity();
        List<DynamicObject> msgLogs;
        // Only a result whose "success" entry equals Boolean.TRUE counts as sent; a missing entry
        // or any other value takes the failure branch.
        if (result.get("success") != null && result.get("success").equals(Boolean.TRUE)) {
            LOG.info("send success");
            Map<String, Object> data = (HashMap)result.get("data");
            List<Long> successMsgIds = (ArrayList)data.get("successMsgIds");
            // Only the first id in data.successMsgIds is used, so every log built here carries
            // that single message id.
            Long msgId = (Long)successMsgIds.get(0);
            msgLogs = msgLogEntity.generateDynamicObjectByMsg(msgId, msgTemplate, messageInfo, MsgLogStatusEnum.WAITING,urlParams);
        } else {
            LOG.info("send fail");
            // A failed send is logged with a null message id and FAILED as its final status.
            msgLogs = msgLogEntity.generateDynamicObjectByMsg((Long)null, msgTemplate, messageInfo, MsgLogStatusEnum.FAILED,urlParams);
        }

        msgLogEntity.save(msgLogs.toArray(new DynamicObject[0]));
    }

    /**
     * Looks up every log whose "msg" equals msgId and sets the given status with the current time.
     * When none exist yet, the update is handed to the background pool instead of being dropped.
     */
    public void updateMsgLogsByMsgIdDB(Long msgId, String msgLogStatusEnumValue) {
        QFilter msgIdFilter = new QFilter("msg", "=", msgId);
        MsgLogEntity msgLogEntity = new MsgLogEntity();
        DynamicObject[] msgLogs = msgLogEntity.query("id,msg,status,pushtime,modifytime", new QFilter[]{msgIdFilter});
        if (msgLogs.length > 0) {
            this.updateMsgLogs(msgLogs, msgLogStatusEnumValue);
        } else {
            // 日志可能尚未入库，异步重试几次
            threadPool.execute(() -> {
                boolean isSuccess = false;
                // Up to four attempts 500 ms apart, so a log saved within about two seconds is
                // still updated; after that, only an error is logged.
                for (int i = 0; i < 4; i++) {
	                try {
	                    Thread.sleep(500L);
	                } catch (InterruptedException e) {
	                    LOG.error(e);
	                    // Restores the interrupt flag and carries on with the query rather than
	                    // ending the retries early.
	                    Thread.currentThread().interrupt();
	                }
	                DynamicObject[] tMsgLogs = msgLogEntity.query("id,msg,status,pushtime,modifytime", new QFilter[]{msgIdFilter});
	                if (tMsgLogs.length > 0) {
	                    updateMsgLogs(tMsgLogs, msgLogStatusEnumValue);
	                    isSuccess = true;
	                    break;
	                }
                }
                if (!isSuccess) {
                    LOG.error("updateMsgLogsByMsgId error,msgId-->" + msgId);
                }
            });
        }
    }

    /**
     * Pushtime and modifytime take the moment of this update, not the callback's own timestamp as
     * the cached path does.
     */
    private void updateMsgLogs(DynamicObject[] msgLogs, String msgLogStatusEnum) {
        for(DynamicObject msgLog : msgLogs) {
            msgLog.set("status", msgLogStatusEnum);
            Date now = new Date();
            msgLog.set("pushtime", now);
            msgLog.set("modifytime", now);
        }

        MsgLogEntity msgLogEntity = new MsgLogEntity();
        msgLogEntity.save(msgLogs);
    }

    /**
     * Applies all buffered callbacks without taking the lock and without a size threshold. The
     * entries are left in the cache, and callbacks whose log is not found are skipped.
     */
    public void updateMsgLogsByMsgIdAsync() {
    		DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getPBSCacheKey("commonRegion"));
    	
    	String[] pbsMsgLogJsons = commonRegionCache.getList(OPMC_PBS_MSG_LOG_LIST_KEY);
    	if(pbsMsgLogJsons != null && pbsMsgLogJsons.length > 0) {
    		//去重
    		Map<Long,MessageCenterCallBackDto> map = new HashMap<>(pbsMsgLogJsons.length);
    		// Later entries for the same message id replace earlier ones, so only the last cached
    		// callback per message is applied.
    		for(String pbsMsgLogJson : pbsMsgLogJsons) {
    			MessageCenterCallBackDto dto = JSON.parseObject(pbsMsgLogJson, MessageCenterCallBackDto.class);
    			//去重
    			map.put(dto.getMsgId(), dto);
    		}
    		QFilter msgIdFilter = new QFilter("msg", "in", new ArrayList<Long>(map.keySet()));
    		MsgLogEntity msgLogEntity = new MsgLogEntity();
    		DynamicObject[] msgLogs = msgLogEntity.query("id,msg,status,pushtime,modifytime", new QFilter[]{msgIdFilter});
    		// One send logs every receiver under the same message id.
    		Map<Long,List<DynamicObject>> handleMsgLogMap = new HashMap<>(msgLogs.length);
            for(DynamicObject msgLog : msgLogs) {
            	handleMsgLogMap.computeIfAbsent(msgLog.getLong("msg"), key -> new ArrayList<>(1)).add(msgLog);
            }
            List<DynamicObject> handleList = new ArrayList<>(10);
			for(Map.Entry<Long, MessageCenterCallBackDto> entry : map.entrySet()) {
				Long msgId = entry.getKey();
				MessageCenterCallBackDto backDto = entry.getValue();
				if(handleMsgLogMap.containsKey(msgId)) {
    			    Date pushTime = DateUtils.stringToDate(backDto.getPushTimeStr(), DatePattern.YYYY_MM_DD_HH_MM_MS);
					for(DynamicObject msgLog : handleMsgLogMap.get(msgId)) {
    					msgLog.set("status", backDto.getMsgLogStatusEnumValue());
    				    msgLog.set("pushtime",pushTime);
    				    msgLog.set("modifytime",pushTime);
    				    handleList.add(msgLog);
					}
    			}
    		}
			if(!handleList.isEmpty()) {
				msgLogEntity.save(handleList.toArray(new DynamicObject[0]));
			}
    	}
	}
    
    /**
     * Queues a callback and flushes the queue in batches. isFourceHandle flushes regardless of
     * size, and a null callback only triggers a flush.
     */
    public void updateMsgLogsByMsgId(MessageCenterCallBackDto messageCenterCallBackDto,boolean isFourceHandle) {
    	LOG.info("updateMsgLogsByMsgId:" + messageCenterCallBackDto);
    	DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getPBSCacheKey("commonRegion"));  
        // The lock is released by try-with-resources, and tryLock waits up to 3000 ms. Holding it
        // keeps the read, save, remove and re-add of the list from interleaving with another
        // caller doing the same.
        try (DLock lock = DLock.create(OPMC_PBS_MSG_LOG_LIST_KEY)) {
            // 获取到锁后批量处理缓存中的回调
            if (lock.tryLock(3000)) {
            	
            	String[] pbsMsgLogJsons = commonRegionCache.getList(OPMC_PBS_MSG_LOG_LIST_KEY);
            	// Flushes once the list holds 200 or more entries, or when forced. For example,
            	// with 199 queued, a normal callback is appended to make 200, and the next one
            	// triggers the flush. A null list always takes the append branch, even when
            	// forced.
            	if(pbsMsgLogJsons != null && (pbsMsgLogJsons.length >= 200 || isFourceHandle)) {
            		//去重
            		Map<Long,MessageCenterCallBackDto> map = new HashMap<>(pbsMsgLogJsons.length);
            		for(String pbsMsgLogJson : pbsMsgLogJsons) {
            			MessageCenterCallBackDto dto = JSON.parseObject(pbsMsgLogJson, MessageCenterCallBackDto.class);
            			//去重
            			map.put(dto.getMsgId(), dto);
            		}
            		
            		if(messageCenterCallBackDto != null) {
            			// Added last so the incoming callback wins over a cached one for the same
            			// message.
            			map.put(messageCenterCallBackDto.getMsgId(), messageCenterCallBackDto);
                	}
            		
            		QFilter msgIdFilter = new QFilter("msg", "in", new ArrayList<Long>(map.keySet()));
            		MsgLogEntity msgLogEntity = new MsgLogEntity();
            		DynamicObject[] msgLogs = msgLogEntity.query("id,msg,status,pushtime,modifytime", new QFilter[]{msgIdFilter});
            		// One send logs every receiver under the same message id.
            		Map<Long,List<DynamicObject>> handleMsgLogMap = new HashMap<>(msgLogs.length);
                    for(DynamicObject msgLog : msgLogs) {
                    	handleMsgLogMap.computeIfAbsent(msgLog.getLong("msg"), key -> new ArrayList<>(1)).add(msgLog);
                    }
                    List<DynamicObject> handleList = new ArrayList<>(10);
                    List<String> notHandleList = new ArrayList<>(10);
					for(Map.Entry<Long, MessageCenterCallBackDto> entry : map.entrySet()) {
						Long msgId = entry.getKey();
						MessageCenterCallBackDto backDto = entry.getValue();
						// A callback whose log is not saved yet is kept for a later flush rather
						// than lost.
						if(!handleMsgLogMap.containsKey(msgId)) {
							//记录到未处理队列里
			        		notHandleList.add(JSON.toJSONString(backDto));
			        		
		        		}else {
		        		    Date pushTime = DateUtils.stringToDate(backDto.getPushTimeStr(), DatePattern.YYYY_MM_DD_HH_MM_MS);
		        			for(DynamicObject msgLog : handleMsgLogMap.get(msgId)) {
		        				msgLog.set("status", backDto.getMsgLogStatusEnumValue());
		        			    msgLog.set("pushtime",pushTime);
		        			    msgLog.set("modifytime",pushTime);
		        			    handleList.add(msgLog);
		        			}
		        		}
					}
					
					if(!handleList.isEmpty()) {
	            		msgLogEntity.save(handleList.toArray(new DynamicObject[0]));
	            	}					
					// The list is cleared only after the save, so if the save throws, the cached
					// callbacks remain for the next flush.
					commonRegionCache.remove(OPMC_PBS_MSG_LOG_LIST_KEY);
					
					//添加到缓存中
					if(!notHandleList.isEmpty()) {
						// Only unmatched callbacks go back. The expiry 14*24*60*60 is 1,209,600,
						// which is fourteen days counted in seconds.
						commonRegionCache.addList(OPMC_PBS_MSG_LOG_LIST_KEY, notHandleList.toArray(new String[0]), 14*24*60*60);
					}
    			}else {
    				if(messageCenterCallBackDto != null) {
    					//添加到缓存中
    					commonRegionCache.addList(OPMC_PBS_MSG_LOG_LIST_KEY, new String[]{JSON.toJSONString(messageCenterCallBackDto)}, 14*24*60*60);
                	}
    			}
            }else {
            	//直接修改数据库
            	if(messageCenterCallBackDto != null) {
            		// If the lock is not obtained within the wait, the callback is written
            		// straight to the database, bypassing the queue.
            		this.updateMsgLogsByMsgIdDB(messageCenterCallBackDto.getMsgId(), messageCenterCallBackDto.getMsgLogStatusEnumValue());
            	}
            }
        }
        catch(Exception e){
    		// On any failure, the callback is queued again for a later flush; if even the cache
    		// write fails, the database is updated directly as a last resort.
    		LOG.error(e);
    		//如果失败数据则加入缓存里，等待下次处理
    		try {
    			 if(messageCenterCallBackDto != null) {
             		//添加到缓存中
             		commonRegionCache.addList(OPMC_PBS_MSG_LOG_LIST_KEY, new String[]{JSON.toJSONString(messageCenterCallBackDto)}, 14*24*60*60);
             	} 
    		}catch(Exception ee) {
    			LOG.error(ee);
    			if(messageCenterCallBackDto != null) {
    				//直接修改数据库
    				this.updateMsgLogsByMsgIdDB(messageCenterCallBackDto.getMsgId(), messageCenterCallBackDto.getMsgLogStatusEnumValue());
    			}
    		}
        }
    }
}
