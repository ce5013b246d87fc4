/*
 * Tests how message logs follow message-center callbacks. Sending through MsgSendApplication
 * writes pbs_msglog rows. Success and failure callbacks are buffered as JSON entries in a
 * distributed cache list, and MsgLogDomainService.updateMsgLogsByMsgId applies them to the log
 * statuses, either when forced or when a new callback finds 200 entries cached. Callbacks whose
 * log row does not exist yet stay in the list for a later flush. A database update path that
 * retries in the background and an async flush that does not trim the list are also covered.
 */
package kd.opmc.pbs.business.domain.msg.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.host.ExampleHost;
import kd.host.MessageCenter;
import kd.host.Store;
import kd.opmc.pbs.business.application.service.msg.MsgSendApplication;
import kd.opmc.pbs.business.domain.msg.entityservice.MsgTemplateEntity;
import kd.opmc.pbs.business.domain.msg.service.dto.MessageCenterCallBackDto;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

class MsgLogCallbackTest {
    /** URG_EVALUATE_SIN: an urge message, which makes no to-do. */
    private static final long TEMPLATE = 1759581885811405824L;

    /**
     * One callback service is shared; the cached list lives in the host cache, which reset()
     * clears.
     */
    private final MessageCenterCallBackService center = new MessageCenterCallBackService();

    @BeforeEach
    void start() {
        ExampleHost.reset();
        Store.load("{\"bos_user\":[{\"id\":11,\"number\":\"u11\",\"name\":\"Li\"},"
                + "{\"id\":12,\"number\":\"u12\",\"name\":\"Wang\"},{\"id\":13,\"number\":\"u13\",\"name\":\"Zhao\"}]}");
        RequestContext.get().setCurrUserId(11L);
    }

    @Test
    void callbacksMoveTheLogsOfASendThroughTheCachedList() {
        Map<String, String> url = new HashMap<>();
        url.put("batchTaskId", "7001");
        MsgSendApplication send = new MsgSendApplication();
        // The url parameter batchTaskId is later stored on each log as taskid.
        send.sendMessageWithUrl(TEMPLATE, Arrays.asList(11L, 12L), null, url);
        // Callbacks are delivered for the first send only; the send to user 13 gets its callback
        // through the explicit fail call below.
        MessageCenter.deliverCallbacks();
        send.sendMessageWithUrl(TEMPLATE, Collections.singletonList(13L), null, url);
        // Users 11 and 12 share one message id, so two log rows carry okMsg.
        long okMsg = logsOfUser(11).getLong("msg");
        long failMsg = logsOfUser(13).getLong("msg");
        center.subFailMsgInfo(failMsg, new HashMap<>());

        // buffered: nothing written yet
        assertEquals(Arrays.asList("10", "10", "10"), statuses(logs()));
        String[] cached = cached();
        // Two entries are cached: the delivered success and the explicit failure.
        assertEquals(2, cached.length);
        String okPushTime = JSON.parseObject(cached[0], MessageCenterCallBackDto.class).getPushTimeStr();

        // A forced flush with no incoming callback applies every cached entry and removes the
        // list.
        new MsgLogDomainService().updateMsgLogsByMsgId(null, true);
        assertNull(cached());
        for (DynamicObject log : logs()) {
            boolean ok = log.getLong("msg") == okMsg;
            // Success gives "20" and failure gives "30".
            assertEquals(ok ? "20" : "30", log.getString("status"));
            assertEquals(7001L, log.getLong("taskid"));
            assertNotNull(log.getDate("pushtime"));
            // The flush sets modifytime to the same instant as pushtime.
            assertEquals(log.getDate("pushtime"), log.getDate("modifytime"));
            if (ok) {
                // The stored push time equals the time string of the cached callback, to
                // millisecond precision.
                assertEquals(okPushTime, DateUtils.dateToString(log.getDate("pushtime"), DatePattern.YYYY_MM_DD_HH_MM_MS));
            }
        }
        assertEquals(2, logs().stream().filter(l -> l.getLong("msg") == okMsg).count());
        assertEquals(1, logs().stream().filter(l -> l.getLong("msg") == failMsg).count());

        // a send the message center refuses is logged FAILED without a message id
        MessageInfo info = new MessageInfo();
        info.setUserIds(Collections.singletonList(12L));
        Map<String, Object> refused = new HashMap<>();
        refused.put("success", Boolean.FALSE);
        // A result with success FALSE and no message id produces a "30" row for each target user,
        // here only 12.
        new MsgLogDomainService().recordLogs(new MsgTemplateEntity().queryMsgTemplateById(TEMPLATE), info, refused, url);
        DynamicObject failed = logs().stream().filter(l -> "30".equals(l.getString("status")) && l.get("msg") == null)
                .findFirst().get();
        assertEquals(12L, failed.getLong("user.id"));
    }

    @Test
    void flushesAtTheThresholdAndKeepsCallbacksOfUnsavedLogs() {
        // Only message 500 has a log row; none of the 199 success callbacks below has one.
        Store.load("{\"pbs_msglog\":[{\"msg\":500,\"status\":\"10\"}]}");
        for (long msg = 1001; msg <= 1199; msg++) {
            center.subSuccessMsgInfo(msg, null);
        }
        center.subFailMsgInfo(500L, null);
        // 199 successes plus the failure for 500 reach 200 entries, and nothing has been applied
        // yet.
        assertEquals(200, cached().length);
        assertEquals("10", statusOf(500));

        // the log of 1001 is saved late; the next callback finds 200 cached and flushes
        Store.load("{\"pbs_msglog\":[{\"msg\":1001,\"status\":\"10\"},{\"msg\":2000,\"status\":\"10\"}]}");
        // This callback finds 200 entries cached and flushes. 500 and 1001 now have rows and are
        // applied; 1002–1199 stay, and 3000 is added: 198 + 1 = 199.
        center.subSuccessMsgInfo(3000L, null);
        assertEquals("30", statusOf(500));
        assertEquals("20", statusOf(1001));
        assertEquals(199, cached().length);

        // a null callback below the threshold neither flushes nor is cached
        new MsgLogDomainService().updateMsgLogsByMsgId(null, false);
        assertEquals(199, cached().length);

        // once saved, a kept callback is applied by a forced flush; the incoming one wins over a cached one
        Store.load("{\"pbs_msglog\":[{\"msg\":3000,\"status\":\"10\"}]}");
        center.subSuccessMsgInfo(2000L, null);
        // Before this forced flush the cache holds 1002–1199, 3000 and 2000. Applying 3000 and
        // 2000 leaves 198, and for 2000 the incoming "30" replaces the cached success.
        new MsgLogDomainService().updateMsgLogsByMsgId(new MessageCenterCallBackDto(2000L,
                DateUtils.dateToString(new java.util.Date(), DatePattern.YYYY_MM_DD_HH_MM_MS), "30"), true);
        assertEquals("20", statusOf(3000));
        assertEquals("30", statusOf(2000));
        assertEquals(198, cached().length);
    }

    @Test
    void directAndUnlockedUpdates() throws InterruptedException {
        // the database path retries in the background until the log is saved
        new MsgLogDomainService().updateMsgLogsByMsgIdDB(600L, "30");
        // The log rows are stored only after the update call, so the update has to retry to reach
        // them.
        Thread.sleep(300);
        Store.load("{\"pbs_msglog\":[{\"msg\":600,\"status\":\"10\"},{\"msg\":600,\"status\":\"10\"}]}");
        // Polls for up to 40 × 100 ms before asserting.
        for (int i = 0; i < 40 && !"30".equals(statusOf(600)); i++) {
            Thread.sleep(100);
        }
        // Both rows with message 600 are updated.
        assertEquals(Arrays.asList("30", "30"), statuses(logsOf(600)));
        assertNotNull(logsOf(600).get(0).getDate("pushtime"));

        // the unlocked flush applies what is cached and leaves the list as it is
        center.subSuccessMsgInfo(700L, null);
        center.subSuccessMsgInfo(701L, null);
        Store.load("{\"pbs_msglog\":[{\"msg\":700,\"status\":\"10\"}]}");
        new MsgLogDomainService().updateMsgLogsByMsgIdAsync();
        assertEquals("20", statusOf(700));
        // Only 700 has a row and is applied; both entries stay in the list.
        assertEquals(2, cached().length);
    }

    private static String[] cached() {
        // The region name comes from OpmcCacheUtils; returns null when the list is absent.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getPBSCacheKey("commonRegion"))
                .getList("opmcPbsMsgLogListKey");
    }

    private static List<DynamicObject> logs() {
        // No filter and no ordering; callers match rows by msg, user or status.
        return Arrays.asList(new HRBaseServiceHelper("pbs_msglog").query("id,user,msg,status,pushtime,modifytime,taskid", null));
    }

    private static List<DynamicObject> logsOf(long msg) {
        return Arrays.asList(new HRBaseServiceHelper("pbs_msglog").query("id,msg,status,pushtime",
                new QFilter[]{new QFilter("msg", "=", msg)}));
    }

    private static DynamicObject logsOfUser(long user) {
        // Takes the first log of the user and throws if there is none.
        return logs().stream().filter(l -> l.getLong("user.id") == user).findFirst().get();
    }

    private static String statusOf(long msg) {
        // Reads the first row with that message id; both rows for message 600 are checked
        // separately through logsOf.
        return logsOf(msg).get(0).getString("status");
    }

    private static List<String> statuses(List<DynamicObject> logs) {
        return logs.stream().map(l -> l.getString("status")).collect(Collectors.toList());
    }
}
