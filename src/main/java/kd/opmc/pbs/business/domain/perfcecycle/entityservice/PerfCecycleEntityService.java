/*
 * Reads, saves and deletes pbs_perfcycleins records through one static helper, with no base class
 * involved. Most lookups filter by the owning cecycle id and by the insstatus code. The
 * running-instance lookups use "2", the waiting lookup uses "1", and one query collects every
 * instance in either code whose start time has already passed.
 */
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;

public class PerfCecycleEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_perfcycleins");

    @Deprecated
    public static PerfCecycleEntityService getInstance() {
        return ServiceFactory.getService(PerfCecycleEntityService.class);
    }

    public DynamicObject generateEmpty(){return HELPER.generateEmptyDynamicObject();}

    /**
     * Removes only the instances of cycle id whose insstatus is "1". The in operator receives the
     * single id, so it matches that one cycle.
     */
    public void deleteRunTimeCycleIns(Long id){
        HELPER.deleteByFilter(new QFilter[]{
                new QFilter("cecycle.id","in",id).and(new QFilter("insstatus","=","1"))
        });
    }

    /**
     * Deletes by instance id with no status check, so every listed instance is removed whatever
     * its state.
     */
    public void deleteRunTimeCycleIns(List<Long> ids){
        HELPER.deleteByFilter(new QFilter[]{
                new QFilter("id","in",ids)
        });
    }

    public void batchSave(DynamicObject[] dynamicObjects){
        HELPER.save(dynamicObjects);
    }

    public void saveOne(DynamicObject dynamicObject){
        HELPER.saveOne(dynamicObject);
    }

    /**
     * Returns all instances of a cycle, newest insstarttime first. Each row carries its own enable
     * field, but no cecycle fields are loaded.
     */
    public DynamicObject[] getCycleIns(Long id) {
        return HELPER.query("id,name,enable,insstarttime,insendtime,insstatus,nextstarttime,nextavltime", new QFilter[]{
                new QFilter("cecycle.id","=",id)
        }," insstarttime desc");
    }

    public DynamicObject getCycleInsById(Long id) {
        return HELPER.queryOne("id,name,insstarttime,insendtime,insstatus,nextstarttime,nextavltime,cecycle,cecycle.enable", new QFilter[]{
                new QFilter("id","=",id)
        });
    }

    public DynamicObject getRunTimeCycleIns(Long id){
        return HELPER.queryOne("id,name,insstarttime,insendtime,insstatus,nextstarttime,nextavltime",
                new QFilter[]{
                        new QFilter("cecycle.id","=",id)
                        ,new QFilter("insstatus","=","2")
                }
        );
    }
    public DynamicObject getWaitRunTimeCycleIns(Long id){
        return HELPER.queryOne("id,name,insstarttime,insendtime,insstatus,nextstarttime,nextavltime",
                new QFilter[]{
                        new QFilter("cecycle.id","=",id)
                        ,new QFilter("insstatus","=","1")
                }
        );
    }

    public DynamicObject[] getRunTimeCycleIns(List<Long> ids){
        return HELPER.query("id,name,insstarttime,insendtime,insstatus,nextstarttime,nextavltime,cecycle.id",
            new QFilter[]{
                    new QFilter("cecycle.id","in",ids)
                    ,new QFilter("insstatus","=","2")
            }
        );
    }

    /**
     * Returns ids of instances in status "1" or "2" whose insstarttime is at or before the moment
     * of the call. The clock is read on every call.
     */
    public DynamicObject[] getWaitTimeCycleInsIds(){
        return HELPER.query("id",
                new QFilter[]{
                        new QFilter("insstarttime","<=",new Date())
                        ,new QFilter("insstatus","in", Arrays.asList("1","2") )
                }
        );
    }


    /**
     * Among status "2" instances of enabled cycles, sorts by length ascending and returns the
     * shortest, or null when nothing matches. For example, a one-month instance is chosen over a
     * one-year one.
     */
    public DynamicObject getDefaultCycleIns() {
        QFilter qFilter = new QFilter("insstatus","=","2")
                .and("cecycle.enable", "=", "1");
        DynamicObject[] objects = HELPER.query("id,name,insstarttime,insendtime,insstatus,nextstarttime,nextavltime,cecycle.id", new QFilter[]{
                qFilter
        },"insendtime - insstarttime asc");
        if (objects.length>0){
            return objects[0];
        }else {
            return null;
        }
    }
}
