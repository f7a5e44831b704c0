package com.obrovio.core.util;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines ("dd/MM/yyyy HH:mm:ss.SSS LEVEL message") to the file named by init and echoes
 * them to logcat. Nothing is written to a file before init.
 */
public class AMPLogger {
    private static final String TAG = "AMPLogger";
    private static String mFilePath;

    /**
     * @param filePath file the following lines go to
     * @param append   false empties the file the first time this path is set
     */
    public static synchronized void init(String filePath, boolean append) {
        // Calling init again with the same path keeps the file even when append is false, so lines
        // already written are not lost.
        if (!append && !filePath.equals(mFilePath)) {
            write(filePath, "", false);
        }
        mFilePath = filePath;
    }

    public static void trace(String msg) {
        log(Log.VERBOSE, "TRACE", msg);
    }

    public static void debug(String msg) {
        log(Log.DEBUG, "DEBUG", msg);
    }

    public static void info(String msg) {
        log(Log.INFO, "INFO", msg);
    }

    public static void warn(String msg) {
        log(Log.WARN, "WARN", msg);
    }

    public static void error(String msg) {
        log(Log.ERROR, "ERROR", msg);
    }

    public static void fatal(String msg) {
        log(Log.ASSERT, "FATAL", msg);
    }

    /**
     * Synchronized so lines from several threads are written whole and in turn, and each write
     * sees the current mFilePath.
     */
    private static synchronized void log(int priority, String level, String msg) {
        // A null message is logged as "null" instead of throwing.
        Log.println(priority, TAG, String.valueOf(msg));
        if (mFilePath != null) {
            String time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
            write(mFilePath, time + " " + level + " " + msg + "\r\n", true);
        }
    }

    private static void write(String filePath, String text, boolean append) {
        // The file is opened and closed for each line, so every line reaches it at once. An
        // IOException is only logged, and that line is dropped.
        try (Writer writer = new FileWriter(filePath, append)) {
            writer.write(text);
        } catch (IOException e) {
            Log.e(TAG, "No se pudo escribir en " + filePath + ": " + e.getMessage());
        }
    }
}
