// Stand-in for the platform: selection filter for extension plug-ins (callers always pass null).
package kd.bos.extplugin;

public interface PluginFilter {
}
