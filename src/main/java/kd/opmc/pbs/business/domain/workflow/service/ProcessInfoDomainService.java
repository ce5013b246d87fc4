/*
 * Builds and reads cached process-info text for runtime process records. createProcessInfo
 * computes the text through FlowHandlerDomainService and replaces the stored rows for the given
 * ids. getProcessInfo reads those rows and recomputes any ids whose stored text is missing or
 * empty, without saving the recomputed values.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.EvalObjProcInfoEntityService;

public class ProcessInfoDomainService {

    public void createProcessInfo(List<Long> procIdList) {
        Map<Long, String> processInfoMap = new FlowHandlerDomainService().getDynActEvaObjProcessInfo(procIdList);
        EvalObjProcInfoEntityService evalObjProcInfoEntityService = new EvalObjProcInfoEntityService();
        List<DynamicObject> processInfoDynList = new ArrayList<>(10);
        // One new row per map entry. The record id goes into ruproc and the text into
        // evalobjprocessinfo_tag, while evalobjprocessinfo is always written as an empty string.
        for (Map.Entry<Long, String> processInfoEntry : processInfoMap.entrySet()) {
            DynamicObject evalObjProcInfoDyn = evalObjProcInfoEntityService.generateEmptyDynamicObject();
            evalObjProcInfoDyn.set("ruproc", processInfoEntry.getKey());
            evalObjProcInfoDyn.set("evalobjprocessinfo", "");
            evalObjProcInfoDyn.set("evalobjprocessinfo_tag", processInfoEntry.getValue());
            processInfoDynList.add(evalObjProcInfoDyn);
        }
        // The delete must run before the save so each id keeps only the fresh row. Ids absent from
        // the computed map lose their old row and get no replacement.
        evalObjProcInfoEntityService.deleteByProcIdList(procIdList);
        evalObjProcInfoEntityService.save(processInfoDynList.toArray(new DynamicObject[0]));

    }


    public Map<Long, String> getProcessInfo(List<Long> procIdList) {
        EvalObjProcInfoEntityService evalObjProcInfoEntityService = new EvalObjProcInfoEntityService();
        DynamicObject[] processInflDyns = evalObjProcInfoEntityService.queryByProcIds(procIdList);
        // toMap throws IllegalStateException when two stored rows share the same ruproc value.
        Map<Long, String> processInfoMap = Arrays.stream(processInflDyns).collect(
                Collectors.toMap(k -> k.getLong("ruproc"), v -> v.getString("evalobjprocessinfo_tag")));
        List<Long> notHandlerProcIdList = new ArrayList<>(10);
        for (Long procId : procIdList) {
            // Ids with no row, or whose row holds empty text, both count as unhandled.
            if (StringUtils.isEmpty(processInfoMap.get(procId))) {
                notHandlerProcIdList.add(procId);
            }
        }
        if (notHandlerProcIdList.size() > 0) {
            // putAll replaces any empty stored text with the live result for those ids. This
            // result is returned only and is not written back.
            processInfoMap.putAll(new FlowHandlerDomainService().getDynActEvaObjProcessInfo(notHandlerProcIdList));
        }
        return processInfoMap;
    }

}
