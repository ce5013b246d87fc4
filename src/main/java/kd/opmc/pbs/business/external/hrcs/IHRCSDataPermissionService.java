/*
 * Declares the data-permission contract. getDataRule builds a QFilter that limits what the given
 * user may see for a business code, entity number and permission item code. matchDataRule tests
 * one row, given as field code to value, against supplied filters and returns Boolean results in a
 * map. The implementation is resolved through ServiceFactory.
 */
package kd.opmc.pbs.business.external.hrcs;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.ServiceFactory;

public interface IHRCSDataPermissionService {
    /**
     * 获取服务实例
     */
    @Deprecated
    static IHRCSDataPermissionService getInstance() {
        return ServiceFactory.getService(IHRCSDataPermissionService.class);
    }

    /**
     * 判断一行数据是否在权限内
     *
     * @param currentUserId 当前用户id
     * @param businessCode  业务实体编码
     * @param entityNumber  实体编码
     * @param itemCode      权限参数编码
     * @param filters       数据规则需要的权限过滤条件
     * @param rowData       待判断权限的数据，key是字段Code，value是字段值
     * @return 权限判断结果
     */
    Map<Object, Boolean> matchDataRule(long currentUserId, String businessCode, String entityNumber, String itemCode, QFilter[] filters, Map<String, Object> rowData);

    /**
     * 获取权限过滤条件
     */
    QFilter getDataRule(long currentUserId, String businessCode, String entityNumber, String itemCode, Map<String, Object> option);
}
