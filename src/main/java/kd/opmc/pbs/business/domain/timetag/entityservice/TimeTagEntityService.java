/*
 * Reads records of the hbss_timestamp entity through one shared HRBaseServiceHelper, filtering by
 * cycle type and, optionally, by name. The same helper is handed to the OpmcEntityService base
 * through getServiceHelper, so inherited operations work on the same entity.
 */
package kd.opmc.pbs.business.domain.timetag.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class TimeTagEntityService extends OpmcEntityService {
	private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hbss_timestamp");

	@Deprecated
	public static TimeTagEntityService getInstance() {
		return ServiceFactory.getService(TimeTagEntityService.class);
	}

	@Override
	protected HRBaseServiceHelper getServiceHelper() {
		return HELPER;
	}


	/**
	 * 根据周期类型查询代码
	 */
	public DynamicObject[] queryListByCycleType(Long cycleType) {
		String selectFields = "id,number,name,cycletype";
		QFilter filter = new QFilter("cycletype", "=", cycleType);
		// Loads id, number, name and cycletype, so callers get rows ordered by number that carry
		// these fields.
		return HELPER.query(selectFields, new QFilter[]{filter}, "number");
	}

	public DynamicObject queryListByCycleTypeNName(Long cycleType, String typeName) {
		String selectFields = "id,cycletype";
		QFilter filter = new QFilter("cycletype", "=", cycleType).and(new QFilter("name", "=", typeName));
		return HELPER.queryOne(selectFields, new QFilter[]{filter}, "number");
	}

}
