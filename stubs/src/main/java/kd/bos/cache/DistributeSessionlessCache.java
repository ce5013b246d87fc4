// Stand-in for the platform: key/value cache of strings and string lists with per-entry timeouts.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    /** The value, or null when absent, expired or a list. */
    String get(String key);

    void put(String key, String value);

    /** Stores the value for timeoutSeconds (0 or less: no timeout). */
    void put(String key, String value, int timeoutSeconds);

    /** The list, or null when absent or expired. */
    String[] getList(String key);

    /** Appends the values to the list (created if absent) and restarts its timeout. */
    void addList(String key, String[] values, int timeoutSeconds);

    void remove(String key);
}
