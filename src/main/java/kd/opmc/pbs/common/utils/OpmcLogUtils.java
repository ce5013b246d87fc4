/*
 * Module log helpers: each line carries the caller's tag (usually class.method) before the message.
 */
package kd.opmc.pbs.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OpmcLogUtils {

    private static final Log LOG = LogFactory.getLog(OpmcLogUtils.class);

    public static void info(String tag, String msg) {
        LOG.info("[{}] {}", tag, msg);
    }

    public static void debug(String tag, String msg) {
        LOG.debug("[{}] {}", tag, msg);
    }

    public static void error(String tag, String msg) {
        LOG.error("[{}] {}", tag, msg);
    }

    public static void error(String tag, Throwable t) {
        LOG.error("[{}] {}", tag, t.getMessage(), t);
    }

}
