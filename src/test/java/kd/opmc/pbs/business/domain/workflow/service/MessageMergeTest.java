/*
 * Tests how flow messages are merged per handler and role into batch tasks, with a message log
 * row, pbs_batchtaskmap rows and a to-do. Covers process start, reminders, the custom-service
 * switch that stops sending, single-sent interview and calibration tasks, and return notices with
 * a reason. Before each test the JSON seed is loaded and objects 601–603 are started with workflow
 * type "2", so every test begins with that start's three messages, three logs, three to-dos and
 * six batch maps. The helpers count later rows by skipping those already present.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.host.ExampleHost;
import kd.host.MessageCenter;
import kd.host.Store;
import kd.opmc.pbs.business.application.service.msg.MsgSendApplication;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;

/**
 * Seed (MessageMergeTest.json): an evaluation flow whose one node has two roles, self (121) and appointed user 11
 * (122); objects 601 and 602 belong to Zhang Wei (user 11), 603 to Li Na (user 12). An interview task 9104
 * (handler 12, interview object 951) and a calibration task 9204 (handler 11, group 962) are seeded running.
 */
class MessageMergeTest {
    private final FlowHandlerBatchDomainService batch = new FlowHandlerBatchDomainService();
    private final FlowHandlerDomainService handlers = new FlowHandlerDomainService();

    @BeforeEach
    void start() throws Exception {
        // The JSON resource is read from the classpath as UTF-8 and loaded into the host store.
        ExampleHost.load(new String(getClass().getResourceAsStream("/MessageMergeTest.json").readAllBytes(), "UTF-8"));
        ExampleHost.start(Arrays.asList(601L, 602L, 603L), "2");
    }

    @Test
    void theStartSendsOneMergedMessagePerHandlerAndRoleWithItsBatchLogAndToDo() {
        // Runs the pending delivery callbacks before the logs are read, so the log statuses can be
        // checked.
        ExampleHost.deliverCallbacks();
        List<DynamicObject> logs = rows("pbs_msglog", "user,msg,status,msgtemplatenumber,taskid");
        // user 11: self tasks of 601 and 602, appointed tasks of 601-603; user 12: self task of 603
        assertEquals(Arrays.asList("11 START_EVALUATE_MUL", "11 START_EVALUATE_MUL", "12 START_EVALUATE_SIN"),
                logs.stream().map(l -> l.getLong("user.id") + " " + l.getString("msgtemplatenumber")).sorted()
                        .collect(Collectors.toList()));
        // Sent messages keyed by message id, which is what each log's msg field holds.
        Map<Long, MessageInfo> sent = MessageCenter.sentById();
        // One message per merged batch: two for user 11 (one per role) and one for user 12.
        assertEquals(3, sent.size());
        for (DynamicObject log : logs) {
            assertEquals("20", log.getString("status"));
            long user = log.getLong("user.id");
            long batchId = log.getLong("taskid");
            MessageInfo message = sent.get(log.getLong("msg"));
            // A merged message goes to exactly the one user of its log.
            assertEquals(Collections.singletonList(user), message.getUserIds());
            List<DynamicObject> maps = rows("pbs_batchtaskmap", "rutask.handler,actevaobj", new QFilter("batchtask", "=", batchId));
            Set<Long> objs = maps.stream().map(m -> m.getLong("actevaobj.id")).collect(Collectors.toSet());
            // The template is _MUL exactly when the batch covers more than one evaluation object,
            // and _SIN otherwise.
            assertEquals(objs.size() > 1, log.getString("msgtemplatenumber").endsWith("_MUL"));
            maps.forEach(m -> assertEquals(user, m.getLong("rutask.handler.id")));
            String url = message.getUrl();
            // The link carries the batch task id, a fixed form id and, after "mask=", one object
            // id of the batch. That id is parsed back out and checked.
            assertTrue(url.startsWith("index.html?batchTaskId=" + batchId + "&formId=epa_actevalobj_evalmsg&mask="), url);
            assertTrue(objs.contains(Long.valueOf(url.substring(url.indexOf("mask=") + 5))), url);
            // Each batch has exactly one to-do, found by the batch id as a string in relateid. It
            // belongs to the user, has taskstatus 0 and tasktype 1004, and uses the message link
            // as its pcurl.
            List<DynamicObject> todos = rows("pss_todomsg", "processor,taskstatus,tasktype,pcurl", new QFilter("relateid", "=", String.valueOf(batchId)));
            assertEquals(1, todos.size());
            assertEquals(user, todos.get(0).getLong("processor.id"));
            assertEquals("0 1004 " + url, todos.get(0).getString("taskstatus") + " " + todos.get(0).getString("tasktype") + " " + todos.get(0).getString("pcurl"));
        }
        // The maps count 5 for user 11 (2 self tasks and 3 appointed tasks) plus 1 for user 12.
        assertEquals(6, rows("pbs_batchtaskmap", "id").size());
        // User 12's single-object message names the object's person in its title and content.
        MessageInfo single = MessageCenter.sentTo(12L).get(0);
        assertEquals("启动评估 Li Na待处理 您有Li Na的任务待处理，请及时处理。", single.getTag() + " " + single.getTitle() + " " + single.getContent());
    }

    @Test
    void remindersUrgeWaitingHandlersAndSuspendDisabledOnes() {
        List<Long> tasks = evalTasks().stream().map(t -> t.getLong("id")).collect(Collectors.toList());
        List<Long> asked = new ArrayList<>(tasks);
        // Id 42 is not a task, so its result has error type 1 while the real tasks get 0.
        asked.add(42L);
        Map<Long, ReminderVO> result = handlers.reminderProcess(asked);
        tasks.forEach(id -> assertEquals(0, result.get(id).getErrorType()));
        assertEquals(1, result.get(42L).getErrorType());
        // Skipping the three start logs leaves one reminder per merged batch. The to-do count
        // stays at 3, so reminders add no to-dos.
        assertEquals(Arrays.asList("11 URG_EVALUATE_MUL", "11 URG_EVALUATE_MUL", "12 URG_EVALUATE_SIN"), newLogs(3));
        assertEquals(3, rows("pss_todomsg", "id").size());

        // a disabled handler's task is suspended instead; the process creator is told
        int toLi = MessageCenter.sentTo(12L).size();
        HRBaseServiceHelper users = new HRBaseServiceHelper("bos_user");
        DynamicObject li = users.loadSingle(12L);
        li.set("enable", "0");
        users.saveOne(li);
        long liTask = evalTasks().stream().filter(t -> t.getLong("handler.id") == 12L).findFirst().get().getLong("id");
        // With user 12 disabled, that task gets error type 2 and the other five still succeed.
        Map<Long, ReminderVO> second = handlers.reminderProcess(tasks);
        assertEquals(2, second.get(liTask).getErrorType());
        assertEquals(5, second.values().stream().filter(ReminderVO::isSucess).count());
        // The disabled handler's task moves back to status 10.
        assertEquals("10", rows("pbs_flowrutask", "taskstatus", new QFilter("id", "=", liTask)).get(0).getString("taskstatus"));
        // After the six earlier logs, the process creator (user 1) gets a PENDING log, user 11
        // gets its two merged urges, and user 12 gets nothing.
        assertEquals(Arrays.asList("1 PENDING", "11 URG_EVALUATE_MUL", "11 URG_EVALUATE_MUL"), newLogs(6));
        assertEquals(toLi, MessageCenter.sentTo(12L).size());
        assertEquals(3, rows("pss_todomsg", "id").size());

        // a task no longer waiting or processing is not reminded
        assertEquals(1, handlers.reminderProcess(Collections.singletonList(liTask)).get(liTask).getErrorType());
        // 3 start + 3 first reminders + 3 second-round messages; the status-10 task added none.
        assertEquals(9, MessageCenter.sent().size());
        // Reminding by object: 601 succeeds; 699 matches no object and returns false.
        Map<Long, Boolean> byObj = handlers.reminderProcessByActevalObj(Arrays.asList(601L, 699L));
        assertEquals(Boolean.TRUE, byObj.get(601L));
        assertEquals(Boolean.FALSE, byObj.get(699L));
        // Object 601's two tasks for user 11 sit in different roles, so each goes as its own
        // single-object urge.
        assertEquals(Arrays.asList("11 URG_EVALUATE_SIN", "11 URG_EVALUATE_SIN"), newLogs(9));
    }

    @Test
    void nothingIsSentForNoRequestOrWhileTheCustomServiceSwitchesSendingOff() {
        // An empty request list sends nothing and returns an empty map.
        assertTrue(batch.sendMessageMerge(new ArrayList<>()).isEmpty());
        // Loads a custom-service row; from then on, reminders, merged sends and sendMessageWithUrl
        // add no messages, logs or to-dos, and each count stays at the start's 3.
        Store.load("{\"pbs_customservice\":[{\"id\":900301,\"number\":\"msg\",\"cloudid\":\"opmc\",\"appid\":\"pbstest\","
                + "\"servicename\":\"MessageSwitchService\",\"method\":\"isMessageOff\",\"enable\":\"1\"}]}");
        List<Long> tasks = evalTasks().stream().map(t -> t.getLong("id")).collect(Collectors.toList());
        handlers.reminderProcess(tasks);
        batch.sendMessageMerge(Collections.singletonList(new SendMessageDTO(tasks, bo(FlowRuMsgMergeEnum.START_EVALUATE_SIN,
                FlowRuMsgMergeEnum.START_EVALUATE_MUL))));
        new MsgSendApplication().sendMessageWithUrl(FlowRuMsgEnum.START.getTemplateId(), Collections.singletonList(11L),
                rows("pbs_flowruproc", "id,person").get(0), new HashMap<>());
        assertEquals(3, MessageCenter.sent().size());
        assertEquals(3, rows("pbs_msglog", "id").size());
        assertEquals(3, rows("pss_todomsg", "id").size());
    }

    @Test
    void interviewAndCalibrationTasksGoSinglyWithTheirOwnLinksAndToDos() {
        // The calibration request passes the single template as both its single and multiple
        // choice.
        Map<Long, Boolean> sent = batch.sendMessageMerge(Arrays.asList(
                new SendMessageDTO(Collections.singletonList(9104L), bo(FlowRuMsgMergeEnum.START_INTERVIEW_SIN, FlowRuMsgMergeEnum.START_INTERVIEW_MUL)),
                new SendMessageDTO(Collections.singletonList(9204L), bo(FlowRuMsgMergeEnum.START_CALIBRATION_SIN, FlowRuMsgMergeEnum.START_CALIBRATION_SIN))));
        assertEquals(Boolean.TRUE, sent.get(9104L));
        assertEquals(Boolean.TRUE, sent.get(9204L));
        // Each task goes alone under its single template, to its own handler.
        assertEquals(Arrays.asList("11 START_CALIBRATION_SIN", "12 START_INTERVIEW_SIN"), newLogs(3));
        // Interview and calibration links point at their own forms, with the business object as
        // pkId and the task id.
        assertEquals("index.html?formId=epa_intertaskprocess&pkId=951&taskId=9104", last(12L).getUrl());
        assertEquals("Li Na待处理", last(12L).getTitle());
        assertEquals("index.html?formId=epa_calibration&pkId=962&taskId=9204", last(11L).getUrl());
        assertEquals("Calibration待处理", last(11L).getTitle());
        // Their to-dos are keyed by task id and typed 1007 for the interview and 1006 for
        // calibration.
        assertEquals("12 1007", todo("9104"));
        assertEquals("11 1006", todo("9204"));
        // Still the six maps from the start, so these sends add no batch maps.
        assertEquals(6, rows("pbs_batchtaskmap", "id").size());

        // The result is keyed by 9201. The urge reaches handler 11 through the same calibration
        // link of task 9204.
        Map<Long, ReminderVO> reminded = new CalibrationFlowRunDomainService().reminderCalibrationProcess(Collections.singletonList(9201L));
        assertTrue(reminded.get(9201L).isSucess());
        // Skips the three start logs and the two sends above.
        assertEquals(Arrays.asList("11 URG_CALIBRATION_SIN"), newLogs(5));
        assertEquals("index.html?formId=epa_calibration&pkId=962&taskId=9204", last(11L).getUrl());
    }

    @Test
    void returnedTasksCarryTheReasonAndSingleNoticesFillTheirFields() {
        SendMessageDTO dto = new SendMessageDTO(Collections.singletonList(evalTasks().stream()
                .filter(t -> t.getLong("handler.id") == 12L).findFirst().get().getLong("id")),
                bo(FlowRuMsgMergeEnum.RETURN_EVALUATE_SIN, FlowRuMsgMergeEnum.RETURN_EVALUATE_MUL));
        // The reason is used in the message content and the to-do remark, but not in the link.
        dto.setReason("scores missing");
        batch.sendMessageMerge(Collections.singletonList(dto));
        MessageInfo returned = last(12L);
        assertEquals("退回重新评估 Li Na已退回 您处理的Li Na任务已被Admin退回，原因：scores missing。",
                returned.getTag() + " " + returned.getTitle() + " " + returned.getContent());
        assertFalse(returned.getUrl().contains("reason"), returned.getUrl());
        // The to-do is found through the link it shares with the message.
        DynamicObject todo = rows("pss_todomsg", "remark,pcurl", new QFilter("pcurl", "=", returned.getUrl())).get(0);
        assertEquals("退回原因：scores missing", todo.getString("remark"));

        // a single notice fills ${...} from the business object and makes no to-do
        DynamicObject proc = rows("pbs_flowruproc", "id,person,actevalobj", new QFilter("actevalobj", "=", 601L)).get(0);
        Map<String, String> url = new HashMap<>();
        url.put("formId", "epa_actevalobj_evalmsg");
        url.put("pkId", "601");
        // The template's fields are filled from the process row; the link is built from the url
        // map entries.
        new MsgSendApplication().sendMessageWithUrl(FlowRuMsgEnum.START.getTemplateId(), Collections.singletonList(11L), proc, url);
        assertEquals("Zhang Wei的绩效任务待处理", last(11L).getTitle());
        assertEquals("index.html?formId=epa_actevalobj_evalmsg&pkId=601", last(11L).getUrl());
        // 3 start to-dos + 1 return to-do; the single notice added none.
        assertEquals(4, rows("pss_todomsg", "id").size());
    }

    private static FlowMsgMergeEnumBO bo(FlowRuMsgMergeEnum single, FlowRuMsgMergeEnum multiple) {
        return new FlowMsgMergeEnumBO(single, multiple);
    }

    private static List<DynamicObject> evalTasks() {
        // Restricted to evaluation processes (type "2"), which leaves out the seeded interview and
        // calibration tasks.
        return rows("pbs_flowrutask", "id,handler,taskstatus", new QFilter("flowruproc.workflowtype", "=", "2"));
    }

    /** "user template" of the message logs after the first {@code skip} ones, sorted. */
    private static List<String> newLogs(int skip) {
        // Skips by position in id order and sorts the remainder, so the comparison ignores send
        // order within a step.
        return rows("pbs_msglog", "user,msgtemplatenumber").stream().skip(skip)
                .map(l -> l.getLong("user.id") + " " + l.getString("msgtemplatenumber")).sorted().collect(Collectors.toList());
    }

    private static MessageInfo last(long user) {
        List<MessageInfo> messages = MessageCenter.sentTo(user);
        return messages.get(messages.size() - 1);
    }

    private static String todo(String relateId) {
        DynamicObject row = rows("pss_todomsg", "processor,tasktype", new QFilter("relateid", "=", relateId)).get(0);
        return row.getLong("processor.id") + " " + row.getString("tasktype");
    }

    private static List<DynamicObject> rows(String entity, String fields, QFilter... filters) {
        // Every query is ordered by id, which newLogs relies on for skipping.
        return Arrays.asList(new HRBaseServiceHelper(entity).query(fields, filters, "id"));
    }
}
