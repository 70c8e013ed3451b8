/*
 * Writes log entries asynchronously. Each public call records the time and the calling thread,
 * then hands a LogTask to one shared background thread. That thread prints to logcat and appends
 * to the file set by init. The static fields are the state that LogTask reads, so init must run
 * before file output can happen. Until then logFilePath is null and only logcat receives entries.
 */
package com.netease.nim.hotfix.log;

import android.text.TextUtils;
import android.util.Log;

import com.netease.nim.hotfix.core.PatchApi;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Asynchronous file logger
 */
final class FileLogger {

    static final DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
    /**
     * A single worker thread runs the tasks in the order they were submitted, so entries are
     * appended to the file one at a time and never interleave.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    static int logLevel = Log.DEBUG;
    static String logFilePath;

    public static void init(String logFolder, String name, int level) {
        PatchApi.ensureDirectory(logFolder);
        logFilePath = logFolder + File.separator + name;
        logLevel = level;
    }

    public static void info(String tag, String msg) {
        logAsync(Log.INFO, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        errorWithCause(tag, msg, null);
    }

    public static void errorWithCause(String tag, String msg, Throwable cause) {
        logAsync(Log.ERROR, tag, msg, cause);
    }

    public static void debug(String tag, String msg) {
        logAsync(Log.DEBUG, tag, msg, null);
    }

    private static void logAsync(int level, String tag, String msg, Throwable cause) {
        // Captured here on the caller's thread, because the task runs later on the worker thread.
        long time = System.currentTimeMillis();
        long tid = Thread.currentThread().getId();

        executor.execute(new LogTask(time, level, tag, tid, msg, cause));
    }

    /**
     * Opens the file in append mode on each call. Returns false for an empty text or path, or when
     * writing throws.
     */
    static boolean writeToFile(String str, String file) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }

        if (TextUtils.isEmpty(file)) {
            return false;
        }

        boolean returnValue = false;
        // 打开一个写文件器，构造函数中的第二个参数true表示以追加形式写文件
        try (FileWriter writer = new FileWriter(file, true)) {
            BufferedWriter buffWrite = new BufferedWriter(writer);
            buffWrite.write(str);
            buffWrite.flush();
            buffWrite.close();
            returnValue = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;
    }
}
