// Stand-in for the platform: the code rule of an entity, handed back to CodeRuleServiceHelper.getNumber.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String entityNumber;

    public CodeRuleInfo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
