/*
 * Links indicator library fields to target area fields. It reads the library's entry rows through
 * IndicatorLibEntityService and the pbs_indicatorlibformmap rows for one target area, then joins
 * the two on field id. The result maps each library field number to the number of its paired
 * target field.
 */
package kd.opmc.pbs.business.domain.indicatorlib.entityservice;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class IndicatorLibForMapEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_indicatorlibformmap");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查指标接口表单数据, 通过指标库目标区域
     */
    public DynamicObjectCollection queryIndicatorLibMapByTargetAreaID(Long areaID) {
        // Filters on the target area's id, so every row returned belongs to areaID.
        QFilter filterTarget = new QFilter("targetarea.id", "=", areaID);
        return HELPER.queryOriginalCollection(
            "id,entryentity.*,entryentity.id,"
                + "entryentity.indicepaareafield.id,"
                + "entryentity.indicepaareafield.number,"
                + "entryentity.areafield.id,"
                + "entryentity.areafield.number",
            new QFilter[] {filterTarget});
    }

    /**
     * 指标库字段为键，目标区域字段为值
     *
     * @param indicatorLibId 指标库ID
     * @param areaID 目标区域ID
     * @return 获取指标库与指标接口单据的映射关系 key: 指标库字段number, value: 目标区域字段number
     */
    public Map<String, String> getFieldMap(Long indicatorLibId, Long areaID) {
        Map<String, String> targetFieldMap = new HashMap<>(16);
        IndicatorLibEntityService indicatorLibEntityService = new IndicatorLibEntityService();
        // 查指标库表单数据
        DynamicObjectCollection indicatorLibEntryColl =
            indicatorLibEntityService.getIndicatorLibEntryColl(indicatorLibId);
        // toMap has no merge function here, so two entry rows that share an areafield id throw
        // IllegalStateException, and a null number also fails.
        Map<Long, String> sourceFIDNumberMap =
            indicatorLibEntryColl.stream().collect(Collectors.toMap(
                ind -> ind.getLong("areafield.id"),
                ind -> ind.getString("areafield.number")));

        // 查指标接口表单数据, 指标库字段ID为键，目标字段number为值
        DynamicObjectCollection indicatorLibMapColl = queryIndicatorLibMapByTargetAreaID(areaID);
        // Keyed by indicepaareafield id; when several rows share that id, the merge function keeps
        // the later one.
        Map<Long, String> indicatorFieldNumberMap =
            indicatorLibMapColl.stream().collect(Collectors.toMap(
                lp -> lp.getLong("entryentity.indicepaareafield.id"),
                lp -> lp.getString("entryentity.areafield.number"), (oldv, newv) -> newv));

        // 获取指标库与指标接口单据的映射关系 key: 指标库字段number, value: 目标区域字段number
        for (Map.Entry<Long, String> fieldEntry : sourceFIDNumberMap.entrySet()) {
            targetFieldMap.put(fieldEntry.getValue(), indicatorFieldNumberMap.get(fieldEntry.getKey()));
        }
        return targetFieldMap;
    }

}
