/*
 * Reads assess-node records from entity hbss_passessnode through one static helper shared by all
 * instances. It returns only rows whose enable field equals "1", with their id, number, name and
 * index, ordered by ascending id.
 */
package kd.opmc.pbs.business.domain.assessnode.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;

public class AssessNodeEntityService {

    private static final HRBaseServiceHelper HELPER=new HRBaseServiceHelper("hbss_passessnode") ;
    /**
     * @deprecated use kd.opmc.pbs.business.ServiceFactory#getService(Class)
     */
    @Deprecated
    public static AssessNodeEntityService getInstance () {
        return ServiceFactory.getService(AssessNodeEntityService.class);
    }

    /**
     * 获取启用了的考核节点
     */
    public DynamicObject[] queryActivityNode(){
        return HELPER.query("id,number,name,index",
                new QFilter[]{new QFilter("enable","=","1")},"id asc");
    }
}
