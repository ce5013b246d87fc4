// Stand-in for the platform: proxy of an extension point. No extension plug-ins are registered,
// so a call runs on the default implementation the proxy was given.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.extplugin.PluginFilter;

public class HRPluginProxy<T> {
    private final T defaultImpl;

    public HRPluginProxy(T defaultImpl, Class<T> type, String extPointName, PluginFilter filter) {
        this.defaultImpl = defaultImpl;
    }

    /** Applies fn to the default implementation and returns a one-element list with the result. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> fn) {
        List<R> results = new ArrayList<>(1);
        results.add(fn.apply(defaultImpl));
        return results;
    }
}
