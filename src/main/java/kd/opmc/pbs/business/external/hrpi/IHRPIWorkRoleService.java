/*
 * Declares superior lookups. Direct superiors are returned per belonging-organization id or per
 * person id, each keyed by the input id, alongside main-charge info for a list of organizations.
 * Indirect superiors are also declared; HRPIWorkRoleServiceImpl derives them by applying the
 * direct lookup twice.
 */
package kd.opmc.pbs.business.external.hrpi;

import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.ServiceFactory;

public interface IHRPIWorkRoleService {
    /**
     * Name of the remote work role service, the same string HRPIWorkRoleServiceImpl passes in its
     * remote calls.
     */
    String IHRPI_WORKROLE_SERVICE = "IHRPIWorkRoleService";

    /**
     * 获取服务实例
     *
     * @return 服务实例
     */
    @Deprecated
    static IHRPIWorkRoleService getInstance() {
        return ServiceFactory.getService(IHRPIWorkRoleService.class);
    }

    /**
     * 根据所属组织id获取直接上级接口，如果所属组织为主部门主岗，则返回所属组织为主部门的上级
     *
     * @param depempIds
     *            所属组织id
     * @return 直接上级
     */
    Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds);

    /**
     * 直接上级接口
     *
     * @param personIds
     *            人员ID（人员主数据）
     * @return 直接上级
     */
    Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds);

    /**
     * 获取部门下主管信息【点部门主管节点的时候使用】
     *
     * @param orgIds
     *            组织id列表
     *            返回参数key：
     *            "orgId": 组织ID,
     *            "orgNumber": 组织编号,
     *            "orgName": 组织名称
     */
    List<Map<String, Object>> getMainChargeInfoByOrg(List<Long> orgIds);
    /**
     * 根据所属组织id获取间接上级接口(就是上上级负责人)
     *
     * @param depempIds 所属组织id
     * @return 间接上级
     */
    Map<Long, List<Map<String, Object>>> getInDirectSuperior(List<Long> depempIds);

}
