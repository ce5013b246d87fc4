/*
 * Declares three tip lookups. Two overloads return tip strings for a business code and permission
 * item code; the second also reads a DynamicObject of the entity, best loaded with only its key
 * and tip expression fields. The third works on list rows: it takes a set of field names per key
 * and a DynamicObject per key, and returns a nested map of tip string sets shaped as tips, then
 * row id, then messages.
 */
package kd.opmc.pbs.business.external.hrcs;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;

/**
 * 主数据标签服务
 */
public interface IHRCSTipService {
    /**
     * 获取服务实例
     */
    @Deprecated
    static IHRCSTipService getInstance() {
        return ServiceFactory.getService(IHRCSTipService.class);
    }

    /**
     * 获取提示信息列表(适用于所有单据和表单）
     *
     * @param businessCode 业务实体编码
     * @param itemCode     权限参数编码
     * @return 提示信息列表
     */
    List<String> getTips(String businessCode, String itemCode);

    /**
     * 获取提示信息列表(适用于所有单据和表单）
     *
     * @param businessCode 业务实体编码
     * @param itemCode     权限参数编码
     * @param dynamicObj   业务实体对应的dynamicObj, 建议只加载主键和表达式提示字段，减少传输的数据量
     * @return 提示信息列表
     */
    List<String> getTips(String businessCode, String itemCode, DynamicObject dynamicObj);

    /**
     * 获取复杂列表每行的tips信息
     *
     * @param fields     需要获取的字段信息
     * @param dataObjMap 需要获取的DynamicObject对象
     * @return 提示信息列表, 如, {"tips", {"uuid", ["不存在", "已被淘汰"] }}
     */
    Map<String, Map<String, Set<String>>> getTips(Map<String, Set<String>> fields, Map<String, DynamicObject> dataObjMap);
}
