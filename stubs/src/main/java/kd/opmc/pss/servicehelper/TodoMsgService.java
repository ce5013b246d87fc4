// Stand-in for the to-do application (pss): service IPSSTodoMsgService. Keeps the to-dos in entity
// pss_todomsg of the in-memory store, one row per (relateId, processor). updateFlag "0" creates (or
// replaces) the processor's to-do; any other flag ("1", "rollback", "complete", "confirm_complete")
// sets status, flag and modify time on the to-dos of that relateId - for "confirm_complete" only the
// processor's own, unless isConfirmProcTerminal is "true". Names are kept as JSON (language → text).
package kd.opmc.pss.servicehelper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TodoMsgService {
    private static final String TODO = "pss_todomsg";

    public void saveOrUpdateTodoMsg(List<Map<String, Object>> todoMsgs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(TODO);
        for (Map<String, Object> msg : todoMsgs) {
            String relateId = String.valueOf(msg.get("relateId"));
            String flag = String.valueOf(msg.get("updateFlag"));
            Object processor = msg.get("processor");
            QFilter filter = new QFilter("relateid", "=", relateId);
            boolean own = "0".equals(flag)
                    || "confirm_complete".equals(flag) && !"true".equals(msg.get("isConfirmProcTerminal"));
            if (own && processor != null) {
                filter.and("processor", "=", processor);
            }
            DynamicObject[] rows = helper.loadDynamicObjectArray(filter.toArray());
            if ("0".equals(flag)) {
                DynamicObject row = rows.length > 0 ? rows[0] : helper.generateEmptyDynamicObject();
                row.set("relateid", relateId);
                row.set("processor", processor);
                row.set("tasktype", msg.get("taskType"));
                row.set("taskname", JSON.toJSONString(msg.get("taskName")));
                row.set("nodename", JSON.toJSONString(msg.get("nodeName")));
                row.set("sender", msg.get("sender"));
                row.set("pcurl", msg.get("pcUrl"));
                row.set("remark", msg.get("remark"));
                row.set("createtime", msg.get("createTime"));
                rows = new DynamicObject[]{row};
            }
            for (DynamicObject row : rows) {
                row.set("taskstatus", msg.get("taskStatus"));
                row.set("updateflag", flag);
                row.set("modifytime", msg.get("modifyTime") != null ? msg.get("modifyTime") : new Date());
            }
            helper.save(rows);
        }
    }
}
