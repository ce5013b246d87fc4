/*
 * Thin facade over WorkFlowEntityService for reading, saving and deleting workflow records. Every
 * method creates a fresh entity service and delegates to it, so no state is shared between calls.
 * Only loadWorkflows and getAllHisWorkFlowByBoids build their own query filters here.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;

public class WorkFlowDomainService  {

	/**
	 * Obtains the instance from ServiceFactory rather than constructing one. Because the class
	 * holds no fields, a plain `new` behaves the same.
	 */
	@Deprecated
	public static WorkFlowDomainService getInstance() {
		return ServiceFactory.getService(WorkFlowDomainService.class);
	}

	/**
	 * Each delegating method below passes its arguments through unchanged, so filtering and
	 * empty-input behaviour come entirely from WorkFlowEntityService.
	 */
	public DynamicObject[] getWorkflows(List<Long> flowIds) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.getWorkflows(flowIds);
	}

	public DynamicObject[] getAllWorkflows(List<Long> flowIds) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.getAllWorkflows(flowIds);
	}

	public DynamicObject[] getWorkflowsByVid(List<Long> vids) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.getWorkflowsByVid(vids);
	}

	public DynamicObject[] getWorkflowsByVids(List<Long> vids) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.getWorkflowsByVids(vids);
	}

	public DynamicObject[] getPublishFlows(List<Long> flowIds) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.getPublishFlows(flowIds);
	}

	public DynamicObject getWorkflow(long flowId) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.getWorkflow(flowId);
	}

	public DynamicObject getTempWorkflow(long flowId) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.getTempWorkflow(flowId);
	}

	public DynamicObject getCurrentWorkflow(long flowId) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.getCurrentWorkflow(flowId);
	}

	public DynamicObject getCurrentTempWorkflow(long flowId) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.getCurrentTempWorkflow(flowId);
	}

	public DynamicObject[] getCurrentTempWorkflows(List<Long> flowIds) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.getCurrentTempWorkflows(flowIds);
	}

	public DynamicObject[] getCopyTempWorkflow(List<Long> flowIds) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.getCopyTempWorkflow(flowIds);
	}

	public DynamicObject generateEmptyDynamicObject() {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.generateEmptyDynamicObject();
	}

	/**
	 * Deletion is delegated as well; nothing here checks whether the list is empty before calling.
	 */
	public void deleteBackupFlows(List<Long> flowIds) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		workFlowEntityService.deleteBackupFlows(flowIds);
	}

	public DynamicObject getWorkflowById(long flowId) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.getWorkflowById(flowId);
	}

	public  DynamicObject getSaveOrEffWorkflows(long flowId) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.getSaveOrEffWorkflows(flowId);
	}

	/**
	 * Single-object save returns whatever the entity service's save returns for one record.
	 */
	public Object save(DynamicObject dynamicObject) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.save(dynamicObject);
	}

	/**
	 * Collection overload, returning one result per saved object as the entity service produces
	 * them.
	 */
	public Object[] save(DynamicObjectCollection dynamicObjects) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.save(dynamicObjects);
	}

	public DynamicObject getWorkflowVersion(long flowId) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.getWorkflowVersion(flowId);
	}

	public DynamicObject[] getWorkflowsByIdAndFlowType(List<Long> flowIds, String flowType) {
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.getWorkflowsByIdAndFlowType(flowIds,flowType);
	}

	public DynamicObject[] loadWorkflows(Set<Long> workflowIds) {
		// Loads full objects for the given boids, keeping only rows whose iscurrentversion is "1",
		// so at most the current versions come back.
		QFilter qFilter = new QFilter("iscurrentversion","=","1").and("boid","in",workflowIds);
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		return workFlowEntityService.loadDynamicObjectArray(new QFilter[]{qFilter});
	}

	public DynamicObject[] getAllHisWorkFlowByBoids(List<Long> boids) {
		// Selects non-current versions (iscurrentversion "0") for the given boids and excludes
		// rows whose hisversion is COPYTEMP.
		QFilter qFilter = new QFilter("iscurrentversion","=","0").and("boid","in",boids)
				.and("hisversion","!=","COPYTEMP");
		WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
		// Only id and name are queried, so callers cannot read any other fields from these
		// results.
		return workFlowEntityService.queryOriginalArray("id,name", new QFilter[]{qFilter});
	}
}
