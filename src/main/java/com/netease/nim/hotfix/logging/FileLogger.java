/*
 * Writes log lines to Logcat and appends them to a single log file, doing both on one background
 * thread so callers never wait on I/O. init sets the file path and threshold; every call goes to
 * Logcat, but only levels at or above the threshold are appended to the file. Before init nothing
 * is written to disk, and the single-thread executor keeps records in submission order.
 */
package com.netease.nim.hotfix.logging;

import android.text.TextUtils;
import android.util.Log;

import com.netease.nim.hotfix.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Hotfix文件日志
 */

final class FileLogger {
    /**
     * Compared with Android Log priorities, which rise from VERBOSE to ERROR.
     */
    private static int logLevel = Log.DEBUG;
    /**
     * SimpleDateFormat is not thread-safe; it is only used on the executor thread.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
    private static final Executor executor = Executors.newSingleThreadExecutor(); // IO线程
    private static String logFilePath;

    public static void init(String logDir, String logFileName, int logLevel) {
        logFilePath = buildPath(logDir, logFileName);
        FileLogger.logLevel = logLevel;
    }

    public static void info(String tag, String msg) {
        info(tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable tr) {
        log(Log.INFO, tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }

    /**
     * 在IO线程中输出日志到Logcat，并按日志级别写入文件
     */
    public static void log(final int level, final String tag, final String msg, final Throwable tr) {
        // Time and thread id are taken on the caller's thread, so they describe the caller, not
        // the IO thread.
        final long time = System.currentTimeMillis();
        final long threadId = Thread.currentThread().getId();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String dateStr = dateFormat.format(new Date(time));

                // console
                String threadTag = "" + threadId;
                // With no throwable the stack-trace text is empty, leaving a trailing newline.
                Log.println(level, tag, threadTag + "/" + msg + '\n' + Log.getStackTraceString(tr));

                // write to file
                if (logLevel <= level) {
                    writeRecord(tag, dateStr, msg, tr);
                }
            }
        });
    }

    /**
     * 写日志到文件
     */
    private static void writeRecord(String tag, String dateStr, String msg, Throwable tr) {
        // Before init the path is null, so records are dropped.
        if (TextUtils.isEmpty(logFilePath)) {
            return;
        }

        // build record
        String record = buildRecord(tag, dateStr, msg, tr);

        // append
        appendToFile(record, logFilePath);
    }

    private static String buildRecord(String tag, String dateStr, String msg, Throwable tr) {
        final StringBuilder builder = new StringBuilder();
        builder.append(dateStr);
        builder.append(": ");
        builder.append(tag);
        builder.append(": ");
        builder.append(msg);
        builder.append("\n");

        if (tr != null) {
            // 输出到日志文件
            builder.append(Log.getStackTraceString(tr));
            builder.append("\n");
        }
        return builder.toString();
    }

    private static boolean appendToFile(String record, String path) {
        if (TextUtils.isEmpty(record)) {
            return false;
        }

        if (TextUtils.isEmpty(path)) {
            return false;
        }

        boolean isOk = false;
        noop();
        BufferedWriter bw = null;
        // Opened in append mode and closed per record, so the file keeps growing across runs.
        try (FileWriter writer = new FileWriter(path, true)) {
            bw = new BufferedWriter(writer);
            bw.write(record);
            bw.flush();
            bw.close();
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isOk;
    }

    private static void noop() {

    }

    private static String buildPath(String logDir, String logFileName) {
        // Creates the directory at init time so later appends find it.
        FileUtil.mkdirsIfAbsent(logDir);
        return logDir + File.separator + logFileName;
    }
}
