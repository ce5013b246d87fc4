/*
 * Declares lookups around a person's belonging organization (depemp). They return the details for
 * one depemp id, including the linked department, full path and work status, and a map of related
 * organization and supervisor ids for a person. They also run main-job and management-scope
 * queries per employee: singly, in batch and with data isolation. The implementation is resolved
 * through ServiceFactory.
 */
package kd.opmc.pbs.business.external.hrpi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;

public interface IDepempService {
    /**
     * Name of the remote depemp service, in the same form as the service names the hrpi
     * implementations pass to HRMServiceHelper.
     */
    String HRPI_DEPEMP_SERVICE = "IHRPIDepempService";

    /**
     * 获取服务实例
     */
    @Deprecated
    static IDepempService getInstance() {
        return ServiceFactory.getService(IDepempService.class);
    }

    /**
     *  @param depempId 所属组织id<br>
     *  @return 关联行政组织名称: dept.name<br>
     *          所属组织id： depemp.id<br>
     *          所属组织名称： depemp.name<br>
     *          所属组织编码： depemp.number<br>
     *          所属组织全路径：depemp.longnumber<br>
     *          业务组织id： depemp.managescopestr<br>
     *          工作状态： empposorgrel.bizstatus<br>
     *
     *  @description 根据所属组织id获取所属组织下的其他信息
     */
    Map<String, Object> getDepemp(Long depempId);

    /**
     * 人力主管、部门主管、业务组织、行政组织、所属组织、管理范围、员工信息维度组合
     */
    Map<String, Long> getDepempIds(Long personId);

    /**
     * 人力云员工主职与管理范围列表查询
     */
    Map<String, Object> getEmpOrgrel(Long empId);

    /**
     * 数据隔离人力云员工主职与管理范围列表查询
     */
    Map<String, Object> getDataEmpOrgrel(Long empIds);

    /**
     * 数据隔离人力云员工主职与管理范围列表查询
     */
    List<DynamicObject> listDataEmpOrgrelDys(List<Long> empIds);

    /**
     * 获取所属组织人员信息
     */
    Map<String, Object> listDepEmpInfo(List<Map<String, Object>> depEmpList);

    /**
     * 人力云员工主职主岗分组
     */
    Map<String, Object> listEmpOrgRelGroup(Map<String, Object> map);

}
