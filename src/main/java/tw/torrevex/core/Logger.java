/*
 * Tagged logging at debug, info and warn levels, each of which can also carry a Throwable.
 */
package tw.torrevex.core;

public interface Logger {
    void debug(String tag, String msg);

    void debug(String tag, String msg, Throwable tr);

    void info(String tag, String msg);

    void info(String tag, String msg, Throwable tr);

    void warn(String tag, String msg);

    void warn(String tag, String msg, Throwable tr);
}
