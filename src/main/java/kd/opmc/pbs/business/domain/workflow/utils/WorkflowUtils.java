/*
 * Static helpers for workflow runtime records. They stamp status changes on tasks, roles, nodes
 * and runtime processes together with the modifier and time, rebuild and merge the current-role
 * entries of runtime processes, and trim rejection reasons. They also resolve enabled user ids
 * from person ids through the HRPI person service and the system user service. Role-type user
 * lookup goes through a plugin proxy, so an extension can replace the default implementation.
 */
package kd.opmc.pbs.business.domain.workflow.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.SysUserServiceHelper;
import kd.opmc.pbs.business.domain.workflow.model.BatchFlowParamBo;
import kd.opmc.pbs.business.domain.workflow.outService.IRoleTypeUserDefService;
import kd.opmc.pbs.business.domain.workflow.outService.impl.RoleTypeUserDefServiceImpl;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIPersonService;

/**
 * 工作流助手
 */
public class WorkflowUtils {


    /**
     * Used by getUserIdsByPersonIds to log lookup failures and the raw lookup result.
     */
    private static final Log LOG = LogFactory.getLog(WorkflowUtils.class);

    /**
     * Throws rather than only being private, so even reflective instantiation fails.
     */
    private WorkflowUtils() {
        throw new IllegalStateException("Utility class");
    }


    /**
     * 更新状态
     * @param dym  单据
     * @param statusSymbol  状态字段
     * @param status  状态
     */
    public static void updateStatus(DynamicObject dym, String statusSymbol,String status) {
        // Empty objects are skipped silently. updatestatustime and modifytime share one Date, so
        // both fields get identical timestamps.
        if(!HRObjectUtils.isEmpty(dym)){
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            dym.set(statusSymbol, status);
            dym.set("updatestatustime", date);
            dym.set("modifier", userId);
            dym.set("modifytime", date);
        }

    }
    /**
     * 更新任务状态
     * @param tasks 任务
     * @param taskStatus 任务状态
     */
    public static  void  updateTaskStatus(List<DynamicObject> tasks, String taskStatus){
        // One Date and one user id are read per batch, so every task in the call gets the same
        // timestamps.
        if (CollectionUtils.isNotEmpty(tasks)) {
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            for (DynamicObject task : tasks) {
                task.set("taskstatus", taskStatus);
                task.set("updatestatustime", date);
                task.set("modifier", userId);
                task.set("modifytime", date);
            }
        }

    }

    /**
     * 更新回退之前的任务状态
     * @param tasks 任务
     * @param taskStatus 任务状态
     */
    public static  void  updateRollbackTaskStatus(List<DynamicObject> tasks, String taskStatus){
        if (CollectionUtils.isNotEmpty(tasks)) {
            for (DynamicObject task : tasks) {
                // Delegates per task to updateStatus, so each task gets its own Date rather than
                // one shared batch timestamp.
                WorkflowUtils.updateStatus(task, "taskstatus", taskStatus);
            }
        }

    }

    /**
     * 更新任务状态
     *
     * @param tasks 任务
     * @param taskStatus 任务状态
     */
    public static void updateTaskStatus(DynamicObject[] tasks, String taskStatus) {

        if(null != tasks && tasks.length>0){

            // Array overloads only convert to a list. Null or zero-length input does nothing,
            // matching the list version's empty check.
            updateTaskStatus(Arrays.stream(tasks).collect(Collectors.toList()), taskStatus);
        }

    }


    /**
     * 更新角色状态
     * @param roles  角色
     * @param roleStatus 角色状态
     */

    public static void updateRoleStatus(List<DynamicObject> roles, String roleStatus){

        // Same batch stamping as updateTaskStatus, with the status written to rolestatus.
        if (CollectionUtils.isNotEmpty(roles)) {
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            for (DynamicObject role : roles) {
                role.set("rolestatus", roleStatus);
                role.set("updatestatustime", date);
                role.set("modifier", userId);
                role.set("modifytime", date);

            }
        }
    }

    public static void updateRoleStatus(DynamicObject[] roles, String roleStatus){

        if(null != roles && roles.length>0){

            updateRoleStatus(Arrays.stream(roles).collect(Collectors.toList()), roleStatus);
        }
    }

    /**
     * 更新节点状态
     * @param nodes  节点
     * @param roleStatus 节点状态
     */

    public static void updateNodeStatus(List<DynamicObject> nodes, String roleStatus){

        // Writes into nodestatus. The parameter named roleStatus carries the node status.
        if (CollectionUtils.isNotEmpty(nodes)) {
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            for (DynamicObject node : nodes) {
                node.set("nodestatus", roleStatus);
                node.set("updatestatustime", date);
                node.set("modifier", userId);
                node.set("modifytime", date);

            }
        }
    }

    public static void updateNodeStatus(DynamicObject[] nodes, String nodeStatus){

        if(null != nodes && nodes.length>0){

            updateNodeStatus(Arrays.stream(nodes).collect(Collectors.toList()), nodeStatus);
        }
    }

    /**
     * 更新执行状态
     * @param procs  执行记录
     * @param procStatus 执行状态
     */

    public static void  updateProcStatus(List<DynamicObject> procs,String procStatus){

        // Runtime-process variant: writes procstatus plus the shared modifier and timestamp
        // fields.
        if (CollectionUtils.isNotEmpty(procs)) {
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            for (DynamicObject proc : procs) {

                proc.set("procstatus", procStatus);
                proc.set("updatestatustime", date);
                proc.set("modifier", userId);
                proc.set("modifytime", date);

            }
        }
    }

    public static void updateProcStatus(DynamicObject[] procs, String procStatus){

        if(null != procs && procs.length>0){

            updateProcStatus(Arrays.stream(procs).collect(Collectors.toList()), procStatus);
        }

    }

    /**
     * 设置当前执行角色
     *
     * @param ruProc 执行记录
     * @param currentRoles 当前执行角色
     * @return  执行记录的当前执行角色分录
     */
    public static DynamicObjectCollection setCurrentRunRole(DynamicObject ruProc, List<DynamicObject> currentRoles) {

        // Replaces, rather than appends to, the process's entryentity rows: the collection is
        // cleared and one row is added per role, in list order. ruProc must already have an
        // entryentity collection.
        DynamicObjectCollection  curRunRoleColl = ruProc.getDynamicObjectCollection("entryentity");
        curRunRoleColl.clear();
        for (DynamicObject ruRole : currentRoles) {
            DynamicObject roleDy  =  curRunRoleColl.addNew();
            roleDy.set("ruroleid", ruRole);
        }

        return curRunRoleColl;

    }


    /**
     * 合并当前执行角色
     * @param flowParamBo 批量流程参数
     */
    public static void mergeCurrentRunRole(BatchFlowParamBo flowParamBo){

        DynamicObjectCollection ruProcColl = flowParamBo.getRuProcColl();
        // Groups the runtime processes by id. Grouping uses a HashMap, so the rebuilt collection's
        // order follows map iteration rather than the original order.
        Map<Long, List<DynamicObject>> keyIdValProc = flowParamBo.getRuProcColl().stream().collect(Collectors.groupingBy(proc1 -> proc1.getLong("id")));
        DynamicObjectCollection newProcs = new DynamicObjectCollection();
        if (!keyIdValProc.isEmpty()) {
            for (Map.Entry<Long, List<DynamicObject>> entry : keyIdValProc.entrySet()) {
                List<DynamicObject> procs = entry.getValue();
                // Only ids occurring more than once are merged; single occurrences are copied
                // through unchanged.
                if (CollectionUtils.isNotEmpty(procs) && procs.size() > 1) {
                    List<DynamicObject> currentRoles = new ArrayList<>();
                    Set<Long> roleIds = new HashSet<>(16);

                    for (DynamicObject proc : procs) {
                        DynamicObjectCollection procEntry = proc.getDynamicObjectCollection("entryentity");
                        if(null != procEntry && !procEntry.isEmpty()){
                            for (DynamicObject procEnt : procEntry) {
                                DynamicObject rurole = procEnt.getDynamicObject("ruroleid");
                                // Deduplicates roles by their id across all copies, keeping the
                                // first-seen order. Example: copies with roles {r1,r2} and {r2,r3}
                                // merge into r1,r2,r3. Each entry row is expected to hold a
                                // non-null ruroleid.
                                if(!roleIds.contains(rurole.getLong("id"))){
                                    currentRoles.add(rurole);
                                    roleIds.add(rurole.getLong("id"));
                                }

                            }

                        }
                    }

                    // The first copy survives and carries the merged roles; the other copies are
                    // dropped.
                    DynamicObject dynamicObject = procs.get(0);
                    setCurrentRunRole(dynamicObject,currentRoles);
                    newProcs.add(dynamicObject);
                } else {

                    newProcs.addAll(procs);
                }

            }

            // The collection is emptied and refilled with the merged list, so each id appears
            // exactly once afterwards.
            flowParamBo.getRuProcColl().removeAll(ruProcColl);
            flowParamBo.getRuProcColl().addAll(newProcs);
        }

    }

    /**
     * 按自定义角色类型获取用户，可由插件替换实现
     * @param roleTypeId 角色类型id
     * @param ruProc 执行记录
     */
    public static Map<Long, List<Long>> getUserIdByUserDefRoleType(Long roleTypeId, DynamicObject ruProc) {

        IRoleTypeUserDefService iRoleTypeUserDefService = new RoleTypeUserDefServiceImpl();
        // The extension point is named by the interface name plus "#getUserIdByUserDefRoleType".
        // RoleTypeUserDefServiceImpl is the default implementation handed to the proxy.
        HRPluginProxy<IRoleTypeUserDefService> proxy = new HRPluginProxy(iRoleTypeUserDefService,IRoleTypeUserDefService.class, IRoleTypeUserDefService.class.getName()+"#getUserIdByUserDefRoleType", (PluginFilter)null);
        List<Map<Long, List<Long>>> results = proxy.callReplaceIfPresent(roleTypeUserDefService -> {
            Map<Long, List<Long>> userIdAndPersonId = roleTypeUserDefService.getUserIdByUserDefRoleType(roleTypeId, ruProc);
            return userIdAndPersonId;
        });
        // Returns null when the proxy yields no results; otherwise returns only the first result
        // map.
        return CollectionUtils.isEmpty(results) ? null : results.get(0);

    }

    /**
     * 获取退回原因
     *
     * @param reason 原因
     * @return 校验后的原因
     */
    public static String getReason(String reason) {

        // An empty reason is replaced by a localized prompt text. A reason longer than 255
        // characters is cut to its first 255; for example, a 300-character reason keeps characters
        // 0–254.
        if(HRStringUtils.isEmpty(reason)){

            reason = ResManager.loadKDString("请填写退回原因。","WorkflowUtils_1","opmc-pbs-business",new Object[0]);
        }else if (reason.length() > 255) {
            reason = reason.substring(0, 255);
        }
        return reason;
    }

    /**
     * 按人员id获取已启用的用户id
     * @param personIds 人员id
     * @return 人员id与用户id的映射
     */
    public static Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
        Map<Long, Long> retMap = new HashMap<>(16);
        Map<String, List<Long>> personIdMap = new HashMap<>(16);
        // The person service expects the ids under the key "person".
        personIdMap.put("person", personIds);
        Map<String, Object> userIdByPersonInfo = new HashMap<>(16);
        // Any lookup exception is logged and swallowed, so the map stays empty and the method
        // returns an empty result instead of failing.
        try {
            IHRPIPersonService ihrpiPersonService = new HRPIPersonService();
            userIdByPersonInfo = ihrpiPersonService.getUserIdByPersonInfo(personIdMap);
        } catch (Exception e) {
            LOG.error("【OPMC-WorkflowUtils】-getUserIdsByPersonIds error,personIds:{}", personIds);
            LOG.error(e);
        }

        LOG.info("【OPMC-WorkflowUtils】-getUserIdsByPersonIds,param personIds : {},userIdByPersonInfo : {}", personIds, userIdByPersonInfo);
        if (userIdByPersonInfo.isEmpty()) {
            return retMap;
        }
        // The response is read as a map with a Boolean "success" and a "data" map from person id
        // to a map whose "user" entry is the user id.
        Boolean success = (Boolean) userIdByPersonInfo.get("success");
        if (success) {
            Map<Long, Object> userInfo = (Map<Long, Object>) userIdByPersonInfo.get("data");
            // First pass collects every mapped user id so enablement can be checked in one batch
            // query.
            List<Long> userIds = new ArrayList<>(personIds.size());
            for (Long personId : personIds) {
                Map<String, Long> user = (Map<String, Long>) userInfo.get(personId);
                if (user != null) {
                    Long userId = user.get("user");

                    userIds.add(userId);
                }
            }
            Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);
            // Second pass keeps only persons whose user is reported enabled. Persons with no
            // mapping, users absent from the enablement map, and disabled users are all left out.
            for (Long personId : personIds) {
                Map<String, Long> user = (Map<String, Long>) userInfo.get(personId);
                if (user != null) {
                    Long userId = user.get("user");
                    if (userIsEnableMap.getOrDefault(userId, false)) {
                        retMap.put(personId, userId);
                    }
                }
            }

        }
        return retMap;
    }

    /**
     * Maps each returned user id to its enabled flag. A user is enabled only when isforbidden is
     * false and enable equals "1"; for example, isforbidden false with enable "0" gives false.
     * Users the system returns nothing for are absent from the map.
     */
    public static Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
        List<Map<String, Object>> userInfo = SysUserServiceHelper.getSysUserInfo(userIds, new String[]{"id", "isforbidden", "enable"});
        Map<Long, Boolean> ret = new HashMap<>(16);
        if (CollectionUtils.isEmpty(userInfo)) {
            return ret;
        }
        for (Map<String, Object> user : userInfo) {
            ret.put((Long) user.get("id"), !(Boolean) user.get("isforbidden") && "1".equals(user.get("enable")));
        }
        return ret;
    }
}
