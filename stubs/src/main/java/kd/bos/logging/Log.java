// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void debug(String message);

    void debug(String format, Object... args);

    void warn(String message);

    void error(String message);
}
