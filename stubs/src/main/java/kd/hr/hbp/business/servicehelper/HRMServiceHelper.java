// Stand-in for the platform: calls a service of another application by name. The application's
// factory kd.<cloud>.<app>.servicehelper.ServiceFactory hands out the service (getService(name)), and
// the public method with that name and argument count is invoked. HR applications ("hrpi") live in
// cloud "hr". An exception thrown by the service reaches the caller unwrapped.
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HRMServiceHelper {

    public static <T> T invokeHRMPService(String appId, String serviceName, String methodName, Object... args) {
        return invokeBizService("hr", appId, serviceName, methodName, args);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        try {
            Class<?> factory = Class.forName(String.format("kd.%s.%s.servicehelper.ServiceFactory", cloudId, appId));
            Object service = factory.getMethod("getService", String.class).invoke(null, serviceName);
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return (T) method.invoke(service, args);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + "/" + args.length + " in " + serviceName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
