/*
 * Reads and writes rows of the pbs_workflow entity through one shared HRBaseServiceHelper. Rows
 * that share a boid are versions of one workflow, and iscurrentversion, status, datastatus and
 * hisversion tell them apart. Rows whose hisversion is COPYTEMP are backup copies that point to
 * their source through sourcevid, and almost every lookup filters them out. Methods built on query
 * read only the fields they list, while those built on loadDynamicObjectArray or loadDynamicObject
 * load whole objects. Sorted results put enabled rows first, then the newest modified and created,
 * and save writes an object back.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class WorkFlowEntityService extends OpmcEntityService {
	/**
	 * Static, so every instance, including any handed out by ServiceFactory, shares this one
	 * helper bound to pbs_workflow.
	 */
	private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_workflow");

	@Override
	public HRBaseServiceHelper getServiceHelper() {
		return HELPER;
	}

	@Deprecated
	public static WorkFlowEntityService getInstance() {
		// Asks ServiceFactory for the instance rather than constructing one, so callers get
		// whatever instance the factory manages.
		return ServiceFactory.getService(WorkFlowEntityService.class);
	}

    public DynamicObject[] getWorkflows(List<Long> flowIds) {
        // Keeps only the current version of each boid in flowIds and does not check status, so a
        // current draft comes back as readily as a published row.
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1")
                .and("boid", "in", flowIds)
                .and("hisversion", "!=", "COPYTEMP");
        return HELPER.query("boid,sourcevid,processinfo,nodenum,name,number,isdefault,ismatrix,status,datastatus,iscurrentversion,bsed,bred,bsled,enable,publishstatus,hisversion,workflowtype,modifytime",new QFilter[]{qFilter},"enable desc, modifytime desc, createtime desc");
    }
    
    public DynamicObject[] getAllWorkflows(List<Long> flowIds) {
        // Unlike getWorkflows, this has no iscurrentversion condition, so every non-backup version
        // of a boid is returned and one boid can appear several times.
        QFilter qFilter = new QFilter("boid", "in", flowIds)
                .and("hisversion", "!=", "COPYTEMP");
        return HELPER.query("boid,sourcevid,processinfo,nodenum,name,number,isdefault,ismatrix,status,datastatus,iscurrentversion,bsed,bred,bsled,enable,publishstatus,hisversion,workflowtype,modifytime",new QFilter[]{qFilter},"enable desc, modifytime desc, createtime desc");
    }

    public DynamicObject[] getWorkflowsByVid(List<Long> vids) {
        // Filters on the row id rather than boid, so each id picks one specific version; the field
        // list also adds entryentity, flowdefproc and sourceflowid.
        QFilter qFilter = new QFilter("id", "in", vids)
                .and("hisversion", "!=", "COPYTEMP");
        return HELPER.query("processinfo,nodenum,name,number,isdefault,ismatrix,enable,publishstatus,status,datastatus,iscurrentversion,bsed,bred,bsled,hisversion,boid,entryentity,flowdefproc,workflowtype,modifytime,sourceflowid",new QFilter[]{qFilter},"enable desc, modifytime desc, createtime desc");
    }

    public DynamicObject[] getWorkflowsByVids(List<Long> vids) {
        QFilter qFilter = new QFilter("id", "in", vids)
                .and("hisversion", "!=", "COPYTEMP");
        // Uses the same filter as getWorkflowsByVid but loads whole objects and asks for no sort
        // order.
        return HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject getWorkflow(long flowId) {
        QFilter qFilter = new QFilter("boid", "=", flowId)
                .and("iscurrentversion", "=", "1")
                .and("hisversion", "!=", "COPYTEMP");
        // No sort is requested, so when several rows match, the row taken at index 0 depends on
        // load order; with no match the method returns null.
        DynamicObject[] workflowDyns = HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
        if (workflowDyns.length > 0) {
            return workflowDyns[0];
        }
        return null;
    }

    public DynamicObject getTempWorkflow(long flowId) {
        // A draft match here means status A with datastatus -3 on the current version.
        QFilter qFilter = new QFilter("boid", "=", flowId)
                .and("status", "=", "A")
                .and("datastatus", "=", "-3")
                .and("iscurrentversion", "=", "1")
                .and("hisversion", "!=", "COPYTEMP");
        DynamicObject[] dynamicObjects = HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
        if (0 != dynamicObjects.length) {
            return dynamicObjects[0];
        }
        return null;
    }

    public DynamicObject[] getPublishFlows(List<Long> flowIds) {
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1")
                .and("boid", "in", flowIds)
                .and("hisversion", "!=", "COPYTEMP");
        return HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject getCurrentTempWorkflow(long flowId) {
        QFilter qFilter = new QFilter("boid", "=", flowId)
                .and("status", "=", "A")
                .and("datastatus", "=", "-3")
                .and("iscurrentversion", "=", "1")
                .and("hisversion", "!=", "COPYTEMP");
        // Uses the same filter as getTempWorkflow, but lets loadDynamicObject return the single
        // row instead of picking index 0 itself.
        return HELPER.loadDynamicObject(new QFilter[]{qFilter});

    }


    public DynamicObject[] getCurrentTempWorkflows(List<Long> flowIds) {
        QFilter qFilter = new QFilter("boid", "in", flowIds)
                .and("status", "=", "A")
                .and("datastatus", "=", "-3")
                .and("iscurrentversion", "=", "1")
                .and("hisversion", "!=", "COPYTEMP");
        return HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }



    public DynamicObject[] getCopyTempWorkflow(List<Long> flowIds) {
        // Backups point back through sourcevid, so these ids are source version ids, not boids,
        // and only COPYTEMP rows match.
        QFilter qFilter = new QFilter("sourcevid", "in", flowIds)
                .and("hisversion", "=", "COPYTEMP");
        return HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});

    }
    
    public void deleteBackupFlows(List<Long> flowIds) {
        QFilter qFilter = new QFilter("sourcevid", "in", flowIds)
                .and("hisversion", "=", "COPYTEMP");
         // The filter matches only COPYTEMP rows made from the given sources, so the source rows
         // are never removed by this call.
         HELPER.deleteByFilter(new QFilter[]{qFilter});

    }


    public DynamicObject getCurrentWorkflow(long flowId) {
        // Looks first for status C with datastatus 1 on the current version; if there is none, it
        // falls back to a C/1 row that is not current.
        QFilter qFilter = new QFilter("boid", "=", flowId)
                .and("status", "=", "C")
                .and("datastatus", "=", "1")
                .and("iscurrentversion", "=", "1")
                .and("hisversion", "!=", "COPYTEMP");
        DynamicObject workflow = HELPER.loadDynamicObject(new QFilter[]{qFilter});
        if (null == workflow) {
            QFilter qFilter2 = new QFilter("boid", "=", flowId)
                    .and("status", "=", "C")
                    .and("datastatus", "=", "1")
                    .and("iscurrentversion", "=", "0")
                    .and("hisversion", "!=", "COPYTEMP");
            return HELPER.loadDynamicObject(new QFilter[]{qFilter2});
        }
        return workflow;
    }

    public DynamicObject getWorkflowById(long flowId) {
        // Loads the full object by primary key; the cast boxes the long so that it is passed as an
        // Object.
        return HELPER.loadSingle((Object)flowId);
    }

    public DynamicObject getSaveOrEffWorkflows(long flowId) {
        // Returns the non-current C/1 row only when a current A/-3 draft exists. With no draft it
        // returns null even if an effective version exists, so null here does not mean the boid is
        // unknown.
        QFilter qFilter = new QFilter("boid", "=", flowId)
                .and("status", "=", "A")
                .and("datastatus", "=", "-3")
                .and("iscurrentversion", "=", "1")
                .and("hisversion", "!=", "COPYTEMP");
        DynamicObject workflow = HELPER.loadDynamicObject(new QFilter[]{qFilter});
        if (null != workflow) {
            QFilter qFilter2 = new QFilter("boid", "=", flowId)
                    .and("status", "=", "C")
                    .and("datastatus", "=", "1")
                    .and("iscurrentversion", "=", "0")
                    .and("hisversion", "!=", "COPYTEMP");
            return HELPER.loadDynamicObject(new QFilter[]{qFilter2});
        }
        return null;
    }

    public Object save(DynamicObject dynamicObject) {
        // Saves a single object and returns the helper's result as it is.
        return HELPER.saveOne(dynamicObject);
    }

    public DynamicObject getWorkflowVersion(long flowId) {
        // Skips rows whose hisversion is a single space or COPYTEMP, and then queryOne with id
        // desc takes the row with the highest id. Only its id and hisversion are read.
        QFilter qFilter = new QFilter("boid", "=", flowId)
                .and("hisversion", "not in", Arrays.asList(" ", "COPYTEMP"));
        return HELPER.queryOne("id,hisversion", new QFilter[]{qFilter}, "id desc");
    }

    public DynamicObject[] getWorkflowById(Set<Object> flowIds) {
        QFilter qFilter = new QFilter("id", "in", flowIds)
                .and("hisversion", "!=", "COPYTEMP");
        // Reads a narrow field set for several version ids, including the entry rows and
        // flowdefproc.
        return HELPER.query("id,name,isdefault,entryentity,flowdefproc",new QFilter[]{qFilter},"enable desc, modifytime desc, createtime desc");
    }
    
    public DynamicObject[] getWorkflowsByIdAndFlowType(List<Long> flowIds,String flowType) {
    	QFilter qFilter = new QFilter("iscurrentversion", "=", "1")
                .and("boid", "in", flowIds);
    	qFilter.and("workflowtype", "=",flowType)
                        .and("hisversion", "!=", "COPYTEMP");
        // Reads the same fields in the same order as getWorkflows.
        return HELPER.query("boid,sourcevid,processinfo,nodenum,name,number,isdefault,ismatrix,status,datastatus,iscurrentversion,bsed,bred,bsled,enable,publishstatus,hisversion,workflowtype,modifytime",new QFilter[]{qFilter},"enable desc, modifytime desc, createtime desc");
    }
    
    public DynamicObject[] getWorkFlowsByDefProcId(Set<Long> procDefId){
    	// Matches on the entry field entryentity.flowdefproc, so any current workflow with an
    	// entry row that refers to one of the given process definitions is found. Unlike the other
    	// lookups, it does not exclude COPYTEMP rows and asks for no sort.
    	QFilter qFilter = new QFilter("entryentity.flowdefproc", "in",procDefId).and("iscurrentversion", "=", "1");
    	return HELPER.query("id,name,entryentity,entryentity.flowdefproc",new QFilter[]{qFilter});
    }
}
