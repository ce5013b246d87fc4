// Stand-in for the platform: in-process caches, one per region name, shared by all threads.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one in-memory cache per region name from a single shared factory, creating each cache
 * on first request. Each cache keeps values and expiry times in two maps, drops an expired key
 * only when it is next read, and synchronizes every public method on itself.
 */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** Host side: drops every region (a fresh start). */
    public void clear() {
        regions.clear();
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new MemoryCache());
    }

    private static class MemoryCache implements DistributeSessionlessCache {
        private final Map<String, Object> values = new HashMap<>();
        private final Map<String, Long> expiries = new HashMap<>();

        private Object live(String key) {
            Long expiry = expiries.get(key);
            if (expiry != null && expiry <= System.currentTimeMillis()) {
                values.remove(key);
                expiries.remove(key);
            }
            return values.get(key);
        }

        private void store(String key, Object value, int timeoutSeconds) {
            values.put(key, value);
            if (timeoutSeconds > 0) {
                expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
            } else {
                expiries.remove(key);
            }
        }

        public synchronized String get(String key) {
            Object value = live(key);
            return value instanceof String ? (String) value : null;
        }

        public synchronized void put(String key, String value) {
            store(key, value, 0);
        }

        public synchronized void put(String key, String value, int timeoutSeconds) {
            store(key, value, timeoutSeconds);
        }

        @SuppressWarnings("unchecked")
        public synchronized String[] getList(String key) {
            Object value = live(key);
            return value instanceof List ? ((List<String>) value).toArray(new String[0]) : null;
        }

        @SuppressWarnings("unchecked")
        public synchronized void addList(String key, String[] newValues, int timeoutSeconds) {
            Object value = live(key);
            List<String> list = value instanceof List ? (List<String>) value : new ArrayList<>();
            list.addAll(Arrays.asList(newValues));
            store(key, list, timeoutSeconds);
        }

        public synchronized void remove(String key) {
            values.remove(key);
            expiries.remove(key);
        }
    }
}
