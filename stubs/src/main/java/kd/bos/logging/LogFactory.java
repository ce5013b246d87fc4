// Stand-in for the platform: loggers that print plain lines, info/debug to stdout and warn/error to
// stderr. The lowest level printed is set by the system property "kd.log.level" (debug, info, warn,
// error; default warn). "{}" placeholders (or "{0}", "{1}"...) take the arguments in order; a
// trailing Throwable with no placeholder left is printed with its stack trace.
package kd.bos.logging;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

/**
 * The kd.log.level property is read on every call, so it may change at run time, and an
 * unrecognised value prints every level. A placeholder that is neither empty nor an in-range index
 * of one or two digits stays as written, and {1} marks arguments up to it as used.
 */
public class LogFactory {
    private static final List<String> LEVELS = Arrays.asList("DEBUG", "INFO", "WARN", "ERROR");

    public static Log getLog(Class<?> cls) {
        return new SimpleLog(cls.getSimpleName());
    }

    private static class SimpleLog implements Log {
        private final String name;

        SimpleLog(String name) {
            this.name = name;
        }

        public void debug(String msg, Object... args) {
            log("DEBUG", msg, args);
        }

        public void info(String msg, Object... args) {
            log("INFO", msg, args);
        }

        public void warn(String msg, Object... args) {
            log("WARN", msg, args);
        }

        public void error(String msg, Object... args) {
            log("ERROR", msg, args);
        }

        public void error(Throwable t) {
            log("ERROR", String.valueOf(t), new Object[]{t});
        }

        private void log(String level, String msg, Object[] args) {
            int min = LEVELS.indexOf(System.getProperty("kd.log.level", "warn").toUpperCase());
            if (LEVELS.indexOf(level) < Math.max(min, 0)) {
                return;
            }
            Object[] a = args == null ? new Object[0] : args;
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(msg);
            int used = 0;
            int i = 0;
            while (i < text.length()) {
                int open = text.indexOf('{', i);
                int close = open < 0 ? -1 : text.indexOf('}', open);
                if (close < 0) {
                    sb.append(text, i, text.length());
                    break;
                }
                String inner = text.substring(open + 1, close);
                sb.append(text, i, open);
                if (inner.isEmpty() && used < a.length) {
                    sb.append(a[used++]);
                } else if (inner.matches("\\d{1,2}") && Integer.parseInt(inner) < a.length) {
                    used = Math.max(used, Integer.parseInt(inner) + 1);
                    sb.append(a[Integer.parseInt(inner)]);
                } else {
                    sb.append(text, open, close + 1);
                }
                i = close + 1;
            }
            Throwable t = used < a.length && a[a.length - 1] instanceof Throwable ? (Throwable) a[a.length - 1] : null;
            PrintStream out = LEVELS.indexOf(level) >= 2 ? System.err : System.out;
            synchronized (out) {
                out.println(level + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
                if (t != null) {
                    t.printStackTrace(out);
                }
            }
        }
    }
}
