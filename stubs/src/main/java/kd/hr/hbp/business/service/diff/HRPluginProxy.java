// Stand-in for the platform: proxy of an extension point. Extension plug-ins the host registers for the point
// (register) replace its default implementation; with none registered, a call runs on the default implementation.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import kd.bos.extplugin.PluginFilter;

public class HRPluginProxy<T> {
    private static final Map<String, List<Object>> PLUGINS = new ConcurrentHashMap<>();
    private final T defaultImpl;
    private final String extPointName;

    public HRPluginProxy(T defaultImpl, Class<T> type, String extPointName, PluginFilter filter) {
        this.defaultImpl = defaultImpl;
        this.extPointName = extPointName;
    }

    /** Host side: registers an extension plug-in for the extension point. */
    public static void register(String extPointName, Object plugin) {
        PLUGINS.computeIfAbsent(extPointName, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    /** Host side: removes every registered plug-in. */
    public static void clear() {
        PLUGINS.clear();
    }

    /** Applies fn to each registered plug-in, or else to the default implementation; returns the results. */
    @SuppressWarnings("unchecked")
    public <R> List<R> callReplaceIfPresent(Function<T, R> fn) {
        List<Object> plugins = PLUGINS.get(extPointName);
        List<R> results = new ArrayList<>(1);
        if (plugins == null || plugins.isEmpty()) {
            results.add(fn.apply(defaultImpl));
        } else {
            plugins.forEach(plugin -> results.add(fn.apply((T) plugin)));
        }
        return results;
    }
}
