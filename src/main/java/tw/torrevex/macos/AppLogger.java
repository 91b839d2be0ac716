/*
 * Keeps one process-wide logger that stamps each line with time, level and tag, writing to
 * standard error until create() appends to torrevex.log in a given folder. The static helpers and
 * the Logger methods all end in the synchronized write, and create() swaps the writer under that
 * same instance lock, so a line is never split across the switch.
 */
package tw.torrevex.macos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import tw.torrevex.core.Logger;

/**
 * The one logger of the process. It writes to standard error until create() gives it a log file
 * in the support folder.
 */
public final class AppLogger implements Logger {
    /**
     * LOG and INSTANCE are aliases of this same object, so every path ends at one writer.
     */
    public static final AppLogger logger = new AppLogger();
    public static final AppLogger LOG = logger;
    public static final AppLogger INSTANCE = logger;

    /**
     * Autoflush is on, so each println goes out at once; UTF-8 keeps non-ASCII text intact.
     */
    private PrintWriter out = new PrintWriter(new OutputStreamWriter(System.err, StandardCharsets.UTF_8), true);

    private AppLogger() {}

    /** Sends the log to torrevex.log in the given folder (appending); on failure it stays where it was. */
    public static AppLogger create(String dir) {
        try {
            // Opened before the lock is taken, so a slow or failing open does not block logging;
            // the second true appends to an existing file.
            PrintWriter file = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(new File(dir, "torrevex.log"), true), StandardCharsets.UTF_8), true);
            synchronized (logger) {
                logger.out = file;
            }
        } catch (IOException e) {
            // The error goes to the writer still in use: standard error or an earlier file.
            logger.write("ERROR", "AppLogger", "Cannot open the log file in " + dir, e);
        }
        return logger;
    }

    private synchronized void write(String level, String tag, String msg, Throwable tr) {
        this.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " "
            + tag + ": " + msg);
        // The trace follows the header line inside the same lock, so other threads cannot
        // interleave with it.
        if (tr != null) tr.printStackTrace(this.out);
    }

    /**
     * The static helpers tag lines TorrevexService unless a tag is given, as in error(tag, msg).
     */
    public static void info(String msg) {
        logger.write("INFO", "TorrevexService", msg, null);
    }

    public static void warn(String msg) {
        logger.write("WARN", "TorrevexService", msg, null);
    }

    public static void error(String msg) {
        logger.write("ERROR", "TorrevexService", msg, null);
    }

    public static void error(String msg, Throwable tr) {
        logger.write("ERROR", "TorrevexService", msg, tr);
    }

    public static void error(String tag, String msg) {
        logger.write("ERROR", tag, msg, null);
    }

    /** Debug output under another name. */
    public final void log(String tag, String msg) {
        this.debug(tag, msg);
    }

    @Override
    public final void debug(String tag, String msg) {
        this.write("DEBUG", tag, msg, null);
    }

    @Override
    public final void debug(String tag, String msg, Throwable tr) {
        this.write("DEBUG", tag, msg, tr);
    }

    @Override
    public final void info(String tag, String msg) {
        this.write("INFO", tag, msg, null);
    }

    @Override
    public final void info(String tag, String msg, Throwable tr) {
        this.write("INFO", tag, msg, tr);
    }

    @Override
    public final void warn(String tag, String msg) {
        this.write("WARN", tag, msg, null);
    }

    @Override
    public final void warn(String tag, String msg, Throwable tr) {
        this.write("WARN", tag, msg, tr);
    }
}
