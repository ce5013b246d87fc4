// Stand-in for the platform: logger interface with SLF4J-style "{}" placeholders.
package kd.bos.logging;

public interface Log {
    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(Throwable t);
}
