/*
 * Declares person lookups from the hrpi domain. They return main-job people under an
 * administrative organization, and workflow user ids resolved from person, employee, user, number
 * or name values. They also return person base and general info, users holding given positions,
 * raw field queries on a chosen entity, and person info by user ids. HRPIPersonService implements
 * each call by forwarding it to the remote service named by one of the two constants.
 */
package kd.opmc.pbs.business.external.hrpi;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.ServiceFactory;

public interface IHRPIPersonService {
    /**
     * Equals the remote service name that HRPIPersonService uses for every call except
     * listFieldsFilterInfo.
     */
    String IHRPIPERSONSERVICE = "IHRPIPersonService";
    /**
     * Equals the remote service name that HRPIPersonService uses for listFieldsFilterInfo, which
     * the sync service serves.
     */
    String IHRPIPERSONSYNCSERVICE = "IHRPIPersonSyncService";

    /**
     * 获取服务实例
     *
     */
    @Deprecated
    static IHRPIPersonService getInstance() {
        return ServiceFactory.getService(IHRPIPersonService.class);
    }

    /**
     *  获取指定行政组织下的所有人员（主职）
     *  @param adminOrgId 行政组织ID
     *  @return 指定行政组织下的所有人员（主职）
     *          返回所有目标行政组织下有效的人员信息列表list，其中key为“activePerson”；
     *          聚合返回，key分别为："empposorgrel.position","empposorgrel.job","depemp.managingscope"
     */
    Map<String, List<Map<String, Object>>> getActivePersonByOrg(Long adminOrgId);

    /**
     * 根据人员habitid，获取人员所对应的流程用户id
     *
     * @param personInfo 人员信息personInfo中key不可少，value需根据key，选填。例如：key为：personId，那么此处key为："personId", value为：{人员id}
     * {"personId": {人员id}, "employeeId": {员工id}, "userId": {流程中心用户id}, "personNum": {人员编号}} , "personName": {人员姓名}}
     * @return  用户id; 返回结果说明，key：userId, value：userId
     * key、value的说明：除 key：userId, value：userId,其他的返回格式都是Long类型的，可能是多个，也可能是一个
     */
    Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> personInfo);

    /**
     * 根据人员ID，获取人员基础数据
     * @param personId 人员id
     * @return 员工信息
     */
    Map<String, Object> getPersonBaseInfo(Long personId);

    /**
     * 通过人员Id查询人员信息
     */
    Map<String, Object> getPersonInfo(Long personId);

    /**
     * 根据岗位获取所有任职人员用户id
     * @param posType 根据哪种岗位查询岗位类型【实体编码entrynumber】，如果传空查所有岗位
     * @param posIds 查询岗位id集合
     */
    Map<Long, Set<Long>> getAllUsersOfPosition(String posType, List<Long> posIds);

    /**
     * 拿bosorg_position对应的某个人员字段
     * @param selectFields 查询字段
     * @param custFilter 比如：new QFilter("id", QCP.in, positionIds)
     * @param entityName 实体名称
     * @return 某个人员字段
     */
    DynamicObject[] listFieldsFilterInfo(String selectFields, QFilter custFilter, String entityName);

    /**
     * Looks up person info for a list of user ids; the implementation passes the list to the
     * remote person service as its only argument.
     */
    Map<String, Object> queryPersonInfoByUserIds(List<Long> userIds);

}
