/*
 * Implements the person lookups as thin relays. Each method passes the app name "hrpi", a remote
 * service name, the method name and its arguments in an Object array to
 * HRMServiceHelper.invokeHRMPService, then casts the returned Object to the declared type. No
 * state is held, so calls are independent and can run in any order.
 */
package kd.opmc.pbs.business.external.hrpi.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;

public class HRPIPersonService implements IHRPIPersonService {

    /**
     *  获取指定行政组织下的所有人员（主职）
     *  @param adminOrgId 行政组织ID
     *  @return 指定行政组织下的所有人员（主职）
     *          返回所有目标行政组织下有效的人员信息列表list
     */
    @Override
    public Map<String, List<Map<String, Object>>> getActivePersonByOrg(Long adminOrgId){
        // The cast is unchecked: only the raw Map type is checked at this line. A remote result
        // with other element types therefore fails later, where its entries are read.
        return (Map<String, List<Map<String, Object>>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getActivePersonByOrg", new Object[]{adminOrgId});
    }

    /**
     * 根据人员habitid，获取人员所对应的流程用户id
     *
     * @param personInfo
     * {"personId": {人员id}, "employeeId": {员工id}, "userId": {流程中心用户id}, "personNum": {人员编号}} , "personName": {人员姓名}}
     */
    @Override
    public Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> personInfo){
        // The personInfo map is passed through unchanged, so its keys must follow the documented
        // personId, employeeId, userId, personNum, personName form.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", new Object[]{personInfo});
    }


    @Override
    public Map<String, Object> getPersonBaseInfo(Long personId){
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getPersonBaseInfo", new Object[]{personId});
    }

    @Override
    public Map<String, Object> getPersonInfo(Long personId) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getPersonInfo", new Object[]{personId});
    }

    @Override
    public Map<Long, Set<Long>> getAllUsersOfPosition(String posType, List<Long> posIds){
        return (Map<Long, Set<Long>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getAllUsersOfPosition", new Object[]{posType, posIds});
    }

    @Override
    public DynamicObject[] listFieldsFilterInfo(String selectFields, QFilter custFilter, String entityName){
        // Unlike the other methods, this one targets the sync service. The cast to DynamicObject[]
        // is checked at this line, so a result of any other type throws ClassCastException here.
        return (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo", new Object[]{selectFields, custFilter, entityName});
    }

    @Override
    public Map<String, Object> queryPersonInfoByUserIds(List<Long> userIds) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "queryPersonInfoByUserIds", new Object[]{userIds});
    }
}
