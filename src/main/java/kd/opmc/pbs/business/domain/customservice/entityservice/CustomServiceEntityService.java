/*
 * Gives access to the custom-service configuration entity pbs_customservice. The static helper is
 * also returned from getServiceHelper, so the inherited OpmcEntityService operations work on the
 * same entity, and the single lookup here reads one configured service.
 */
package kd.opmc.pbs.business.domain.customservice.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class CustomServiceEntityService extends OpmcEntityService {
    private static final Log LOG = LogFactory.getLog(CustomServiceEntityService.class);

    private static final HRBaseServiceHelper HELPER=new HRBaseServiceHelper("pbs_customservice") ;

    /**
     * @deprecated use kd.opmc.pbs.business.ServiceFactory#getService(Class)
     */
    @Deprecated
    public static CustomServiceEntityService getInstance () {
        return ServiceFactory.getService(CustomServiceEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据ID查单个启用的自定义服务
     * @param id 自定义服务ID
     */
    public DynamicObject queryCustomServiceByPk(Long id){
        // Both filters must match, so a record whose enable is not "1" is treated like an unknown
        // id. The selected fields are the cloud, app, service and method values that
        // CustomSerService uses to make its call.
        return HELPER.queryOne("id , number , name , cloudid , appid , servicename , method"
                ,new QFilter[]{new QFilter("id", "=", id), new QFilter("enable","=","1")}) ;
    }
}
