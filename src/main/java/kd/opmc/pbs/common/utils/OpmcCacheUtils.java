/*
 * Names of the module's distributed cache regions. The same region always gives the same name, so
 * every class that asks for a region shares its cache.
 */
package kd.opmc.pbs.common.utils;

public class OpmcCacheUtils {

    private static final String PBS_CACHE_PREFIX = "opmc-pbs-";

    public static String getPBSCacheKey(String region) {
        return PBS_CACHE_PREFIX + region;
    }

}
