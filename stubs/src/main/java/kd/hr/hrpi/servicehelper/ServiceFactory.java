// Stand-in for the HR person application (hrpi): its service factory, reached through
// HRMServiceHelper.invokeHRMPService("hrpi", ...). IHRPIPersonService and IHRPIWorkRoleService are
// both served by PersonService.
package kd.hr.hrpi.servicehelper;

public class ServiceFactory {
    private static final PersonService PERSONS = new PersonService();

    public static Object getService(String name) {
        if (!"IHRPIPersonService".equals(name) && !"IHRPIWorkRoleService".equals(name)) {
            throw new IllegalArgumentException("hrpi has no service " + name);
        }
        return PERSONS;
    }
}
