// Stand-in for the to-do application (pss): its service factory, reached by name through
// LocalServiceInvokeHelper ("opmc", "pss"). Only IPSSTodoMsgService exists.
package kd.opmc.pss.servicehelper;

public class ServiceFactory {
    private static final TodoMsgService TODO = new TodoMsgService();

    public static Object getService(String name) {
        if (!"IPSSTodoMsgService".equals(name)) {
            throw new IllegalArgumentException("pss has no service " + name);
        }
        return TODO;
    }
}
