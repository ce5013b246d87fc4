/*
 * Declares employee lookups. They return one employee or a batch as maps, service-age data from a
 * request map, and job relations for a list of employee ids, with or without an extra QFilter.
 * They also return an employment relation carrying entry and leave dates. The implementation comes
 * from ServiceFactory.
 */
package kd.opmc.pbs.business.external.hrpi;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.ServiceFactory;

public interface IEmployeeService {
    /**
     * Name of the remote employee service, in the same form as the service names used in hrpi
     * remote calls.
     */
    String HRPI_EMPLOYEE_SERVICE = "IHRPIEmployeeService";

    /**
     * 获取服务实例
     */
    @Deprecated
    static IEmployeeService getInstance() {
        return ServiceFactory.getService(IEmployeeService.class);
    }

    /**
     * 根据员工id拿到员工信息
     *
     * @param employeeId 员工id
     * @return 员工信息
     */
    Map<String, Object> getEmployee(Long employeeId);

    /**
     * 批量获取员工信息
     */
    List<Map<String, Object>> listEmployees(List<Long> employeeIds);

    /**
     * 获取员工服务年限
     */
    Map<String, Object> listPersonServiceAgeWithIds(Map<String, Object> map);

    /**
     * 根据员工id拿员工岗位关系 <br>
     *
     * @param employeeId 员工ID
     */
    Map<String, Object> listEmpJobRel(List<Long> employeeId);

    /**
     * 根据员工id拿员工岗位关系 <br>
     *
     * @param empIds 员工ID
     * @param filter 过滤条件
     */
    Map<String, Object> listEmpJobRel(List<Long> empIds, QFilter filter);

    /**
     *
     * @param empId 人员id 返回有任职日期,离职日期字段
     */
    Map<String, Object> getEmpentrel(Long empId);
}
