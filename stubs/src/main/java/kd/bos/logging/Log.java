// Stand-in for the host platform (not the real API): a logger; "{}" placeholders are filled in order.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(String message, Throwable error);
}
