// Test application (cloud "opmc", app "pbstest"): a customer's own service that a pbs_customservice row can name.
// Its factory is found by name as kd.<cloud>.<app>.servicehelper.ServiceFactory.
package kd.opmc.pbstest.servicehelper;

public class ServiceFactory {
    public static Object getService(String name) {
        if (!"MessageSwitchService".equals(name)) {
            throw new IllegalArgumentException("pbstest has no service " + name);
        }
        return new MessageSwitchService();
    }

    public static class MessageSwitchService {
        public Boolean isMessageOff() {
            return Boolean.TRUE;
        }
    }
}
