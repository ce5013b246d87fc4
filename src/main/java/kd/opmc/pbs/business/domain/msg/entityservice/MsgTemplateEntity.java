/*
 * Reads msg_template records by number or by id through one shared helper. The same helper is
 * handed to the OpmcEntityService base.
 */
package kd.opmc.pbs.business.domain.msg.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class MsgTemplateEntity extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("msg_template");

    @Deprecated
    public static MsgTemplateEntity getInstance() {
        return ServiceFactory.getService(MsgTemplateEntity.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * With an empty selectProperties, the whole object is loaded through loadDynamicObject;
     * otherwise only the listed properties are queried. Both paths match on number equality.
     */
    public DynamicObject queryDynamicObjectByNumber(String selectProperties, Object number) {
        QFilter[] qFilters = {new QFilter("number", "=", number)};
        if (HRStringUtils.isEmpty(selectProperties)) {
            return HELPER.loadDynamicObject(qFilters);
        } else {
            return HELPER.queryOne(selectProperties, qFilters);
        }
    }

    /**
     * Behaves like queryDynamicObjectByNumber with no selection: the full template is loaded by
     * number.
     */
    public DynamicObject queryMsgTemplateByNumber(Object number) {
        QFilter[] qFilters = {new QFilter("number", "=", number)};
        return HELPER.loadDynamicObject(qFilters);
    }

    /**
     * Loads the full template whose id equals the given id.
     */
    public DynamicObject queryMsgTemplateById(Long id) {
        QFilter[] qFilters = {new QFilter("id", "=", id)};
        return HELPER.loadDynamicObject(qFilters);
    }
}
