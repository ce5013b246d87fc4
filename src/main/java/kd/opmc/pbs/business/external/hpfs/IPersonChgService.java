/*
 * Declares two person-change lookups keyed by a person record id. One returns summary change data
 * and the other detailed change data, each as a map of field values, and the static accessor gets
 * the implementation from ServiceFactory.
 */
package kd.opmc.pbs.business.external.hpfs;

import java.util.Map;

import kd.opmc.pbs.business.ServiceFactory;

public interface IPersonChgService {
    /**
     * 获取服务实例
     */
    @Deprecated
    static IPersonChgService getInstance() {
        return ServiceFactory.getService(IPersonChgService.class);
    }

    /**
     *  根据人员记录id获取人员变动信息
     *  @param recordId
     *                 人员记录id
     *  @return 人员变动信息
     */
    Map<String, Object> getChgInfoByRecordId(Long recordId);

    /**
     *  根据人员记录id获取人员变动详细信息
     *  @param recordId
     *                 人员记录id
     *  @return 人员变动详细信息
     */
    Map<String, Object> getChgInfoDetailByRecordId(Long recordId);
}
