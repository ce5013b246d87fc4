// Stand-in for the platform: business numbers from a process-wide counter per entity, as
// "<ENTITY>-<6-digit counter>" (e.g. PBS_FLOWRUPROC-000001).
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        // The data and orgId arguments are ignored here, and every entity gets a rule. The
        // platform instead looks up the code rule configured for the entity.
        return new CodeRuleInfo(entityNumber);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject data) {
        long n = COUNTERS.computeIfAbsent(codeRule.getEntityNumber(), k -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", codeRule.getEntityNumber().toUpperCase(), n);
    }

    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        return getNumber(getCodeRule(entityNumber, data, orgId), data);
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject data, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entityNumber, data, orgId);
        }
        return numbers;
    }
}
