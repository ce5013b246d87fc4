/*
 * Calls a named method on a service object obtained at run time from a ServiceFactory class whose
 * package is built from a cloud ID and an app ID. getServiceInstanceMethod first checks the four
 * names. It then loads the factory through this class's class loader, asks the factory's static
 * getService for the service, and caches that object in one shared map. Next it finds the method
 * by name and argument count through a second shared map, and invokes it reflectively.
 */
package kd.opmc.pbs.business.localinvoke;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class LocalServiceInvokeHelper {

    /**
     * 存储服务对象的线程安全Map
     */
    private final static Map<String, Object> SERVICE_OBJECT_MAP = new ConcurrentHashMap<>();

    /**
     * 存储服务方法的线程安全Map
     */
    private final static Map<String, Method> SERVICE_METHOD_MAP = new ConcurrentHashMap<>();

    /**
     * 获取指定云、应用下的服务对象
     *
     * @param cloudId     云ID
     * @param appId       应用ID
     * @param serviceName 服务名称
     * @param methodName  方法名称
     * @param paras       方法参数
     * @return 方法执行结果
     */
    public static <T> T getServiceInstanceMethod(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        // 参数校验
        validateInput(cloudId, appId, serviceName, methodName);

        // 构建服务工厂类名及服务键
        String serviceFactory = String.format("kd.%s.%s.servicehelper.ServiceFactory", cloudId, appId);
        // For cloudId "hr", appId "hbp" and serviceName "X", the factory is
        // kd.hr.hbp.servicehelper.ServiceFactory and the cache key is
        // kd.hr.hbp.servicehelper.ServiceFactory.X.
        String serviceKey = serviceFactory + "." + serviceName;

        // Reflection's checked exceptions, including InvocationTargetException wrapping an
        // exception thrown by the service method itself, are rethrown as RuntimeException; a
        // missing method surfaces instead as KDBizException from findServiceMethod.
        try {
            // 加载服务工厂类
            Class<?> serviceFactoryClz = LocalServiceInvokeHelper.class.getClassLoader().loadClass(serviceFactory);

            // 获取服务对象，若不存在则添加
            SERVICE_OBJECT_MAP.putIfAbsent(serviceKey, serviceFactoryClz.getMethod("getService", String.class).invoke(null, serviceName));
            // Reading back from the map gives whichever object was stored first for this key, so
            // later calls with the same key reuse that first instance.
            Object serviceObject = SERVICE_OBJECT_MAP.get(serviceKey);

            // 获取服务方法，若不存在则抛出异常
            Method serviceMethod = findServiceMethod(serviceObject.getClass(), methodName, paras != null ? paras.length : 0);

            // 执行服务方法并返回结果
            Object result = serviceMethod.invoke(serviceObject, paras);
            // The cast is unchecked, so a result of the wrong type fails with ClassCastException
            // only where the caller uses it.
            return (T) result;
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // 异常处理
            throw new RuntimeException(e);
        }
    }

    /**
     * 校验输入参数的合法性
     *
     * @param cloudId     云ID
     * @param appId       应用ID
     * @param serviceName 服务名称
     * @param methodName  方法名称
     */
    private static void validateInput(String cloudId, String appId, String serviceName, String methodName) {
        if (cloudId == null || appId == null || serviceName == null || methodName == null ||
                cloudId.isEmpty() || appId.isEmpty() || serviceName.isEmpty() || methodName.isEmpty()) {
            throw new IllegalArgumentException("Cloud ID, App ID, Service Name and Method Name cannot be null or empty");
        }
    }

    /**
     * 根据方法名和参数个数查找服务方法
     *
     * @param clazz       类
     * @param method      方法名
     * @param paramLength 参数个数
     * @return 方法对象
     */
    private static Method findServiceMethod(Class<?> clazz, String method, int paramLength) {
        // Example key: com.example.Svc#query#2; the same method name with another argument count
        // gets its own cache entry.
        String key = clazz.getName() + '#' + method + '#' + paramLength;
        Method serviceMethod = SERVICE_METHOD_MAP.get(key);
        if (serviceMethod == null) {
            // computeIfAbsent stores nothing when findMethod returns null, so a missing method is
            // searched again and reported on each call.
            serviceMethod = SERVICE_METHOD_MAP.computeIfAbsent(key, k -> findMethod(clazz, method, paramLength));
            if (serviceMethod == null) {
                throw new KDBizException(ResManager.loadKDString("未发现类{0}的方法{1}。",
                        "LocalServiceInvokeHelper_0", "opmc-pbs-business", clazz.getName(), method));
            }
        }
        return serviceMethod;
    }

    /**
     * 查找类中的方法
     *
     * @param clazz       类
     * @param methodName  方法名
     * @param paramLength 参数个数
     * @return 方法对象
     */
    private static Method findMethod(Class<?> clazz, String methodName, int paramLength) {
        for (Method method : clazz.getMethods()) {
            // Matches the name ignoring case and checks only the parameter count, over public
            // methods including inherited ones, and returns the first hit in getMethods order.
            if (method.getName().equalsIgnoreCase(methodName) && method.getParameterCount() == paramLength) {
                return method;
            }
        }
        return null;
    }
}
