// Stand-in for the platform: creates extension-point proxies.
package kd.hr.hbp.business.service.diff;

import kd.bos.extplugin.PluginFilter;

public class HRPlugInProxyFactory {
    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, PluginFilter filter) {
        return new HRPluginProxy<>(defaultImpl, type, extPointName, filter);
    }
}
