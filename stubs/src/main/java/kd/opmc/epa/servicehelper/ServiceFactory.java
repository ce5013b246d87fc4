// Stand-in for the evaluation application (epa): its service factory, reached by name through
// LocalServiceInvokeHelper ("opmc", "epa"). Hands out one shared stand-in per service name.
package kd.opmc.epa.servicehelper;

import java.util.HashMap;
import java.util.Map;

public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new HashMap<>(16);

    static {
        EvalObjectService objects = new EvalObjectService();
        ActivityService activities = new ActivityService();
        EvalResultService results = new EvalResultService();
        SERVICES.put("IEPAActevalobjService", objects);
        SERVICES.put("IEPARoleTypeService", activities);
        SERVICES.put("IEPAAssessActivityService", activities);
        SERVICES.put("IEPAPerfWorkflowService", activities);
        SERVICES.put("IEPAEvalResultCalcService", results);
        SERVICES.put("IEPAActEvalRecordService", results);
        SERVICES.put("IEPABatchGenEvalRecordService", results);
        SERVICES.put("IEPACalibrationService", results);
    }

    public static Object getService(String name) {
        Object service = SERVICES.get(name);
        if (service == null) {
            throw new IllegalArgumentException("epa has no service " + name);
        }
        return service;
    }
}
