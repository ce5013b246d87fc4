/*
 * Implements the superior lookups against the remote hrpi work role service. Three methods relay
 * straight through HRMServiceHelper.invokeHRMPService and cast the result. getInDirectSuperior
 * calls getDirectSuperiorByDepempId once for the given belonging-organization ids and again for
 * the belonging-organization ids of the superiors it found. It then maps each input id to its
 * superiors' superiors, and only the logger is shared.
 */
package kd.opmc.pbs.business.external.hrpi.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.toolkit.utils.SerializationUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;

public class HRPIWorkRoleServiceImpl implements IHRPIWorkRoleService {
    private static final Log LOG = LogFactory.getLog(IHRPIWorkRoleService.class);

    @Override
    public Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds){
        return (Map<Long, List<Map<String, Object>>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIWorkRoleService", "getDirectSuperiorByDepempId", new Object[]{depempIds});
    }

    @Override
    public Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds) {
        return (Map<Long, List<Map<String, Object>>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIWorkRoleService", "getDirectSuperior", new Object[]{personIds});
    }

    @Override
    public List<Map<String, Object>> getMainChargeInfoByOrg(List<Long> orgIdList) {
        // The remote method receives a second argument set to null, which this interface gives
        // callers no way to supply.
        return (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIWorkRoleService", "getMainChargeInfoByOrg", new Object[]{orgIdList, null});
    }

    /**
     * Returns an empty map when the first remote lookup yields null. Otherwise every key of that
     * first result appears in the output, mapped to a list that may be empty.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> getInDirectSuperior(List<Long> depempIdList) {
        Map<Long,  List<Map<String, Object>>> resultMap = new HashMap<>(16);
        // depempIdList must be non-null, since toString is called on it before any remote work.
        LOG.info("【OPMC】-getInDirectSuperior,depempIdList : {}", depempIdList.toString());
        // Both lookups go through a new instance of this stateless class, so they reach the same
        // remote getDirectSuperiorByDepempId as calling this object would.
        IHRPIWorkRoleService workRoleService = new HRPIWorkRoleServiceImpl();
        Map<Long,  List<Map<String, Object>>> superiorMap = workRoleService.getDirectSuperiorByDepempId(depempIdList);
        if (null != superiorMap) {
            LOG.info("【OPMC】-getInDirectSuperior,first step getDirectSuperiorByDepempId ,superiorMap is : {}", SerializationUtils.toJsonString(superiorMap));
            // Gathers the depemp ids of all direct superiors across all inputs, so their superiors
            // can be fetched in one remote call.
            List<Long> directDepempIdList = new ArrayList<>(10);
            superiorMap.entrySet().stream().forEach(entry->{
                List<Map<String, Object>> directList = entry.getValue();
                List<Long> depempIds = directList.stream().map(obj->{
                    Object depempId = obj.get("depemp.id");
                    // A missing depemp.id becomes 0, and a value such as 1001 or "1001" parses to
                    // 1001L. A non-numeric value throws NumberFormatException.
                    return Long.parseLong(depempId == null ? "0" : depempId.toString());
                }).distinct().collect(Collectors.toList());
                // distinct only removes repeats within one input's superiors, so an id shared by
                // two inputs enters the list twice.
                if (!CollectionUtils.isEmpty(depempIds)) {
                    directDepempIdList.addAll(depempIds);
                }
            });
            LOG.info("【OPMC】-getInDirectSuperior,first step getDirectSuperiorByDepempId ,directDepempIdList is : {}",
                    CollectionUtils.isEmpty(directDepempIdList) ? "" : directDepempIdList.toString());
            // Second round: the superiors of the direct superiors, keyed by the direct superiors'
            // depemp ids.
            Map<Long,  List<Map<String, Object>>> inDirectResult = workRoleService.getDirectSuperiorByDepempId(directDepempIdList);
            Map<Long,  List<Map<String, Object>>> inDirectMap = null == inDirectResult ? new HashMap<>(16) : inDirectResult;
            LOG.info("【OPMC】-getInDirectSuperior,second step  getDirectSuperiorByDepempId ,inDirectMap is : {}", inDirectMap.toString());
            // Example: input 7 has direct superiors with depemp ids 10 and 11, and the second
            // lookup maps 10 to [X] and 11 to [Y, Z]; then 7 maps to [X, Y, Z]. toMap meets no
            // duplicate keys because they come from a map's keys, and every value is a new list,
            // never null.
            resultMap = superiorMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry-> {
                List<Map<String, Object>> inDirectAll = new ArrayList<>(10);
                List<Map<String, Object>> superiorTmpList = entry.getValue();
                if(!CollectionUtils.isEmpty(superiorTmpList)) {
                    List<Long> superiorIdTmpList = superiorTmpList.stream().map(obj -> {
                        Object depempId = obj.get("depemp.id");
                        return Long.parseLong(depempId == null ? "0" : depempId.toString());
                    }).distinct().collect(Collectors.toList());
                    if(!CollectionUtils.isEmpty(superiorIdTmpList))
                        for (Long superiorId : superiorIdTmpList) {
                            // Ids absent from the second result, including a 0 from a missing
                            // depemp.id, add nothing to the list.
                            List<Map<String, Object>> inDirectList = inDirectMap.get(superiorId);
                            if (!CollectionUtils.isEmpty(inDirectList)) {
                                inDirectAll.addAll(inDirectList);
                            }
                        }
                }
                    return inDirectAll;
            }));
        }
        LOG.info("【OPMC】-getInDirectSuperior,resultMap : {}", resultMap.toString());
        return resultMap;
    }
}
