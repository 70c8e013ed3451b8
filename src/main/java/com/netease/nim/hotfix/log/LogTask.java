/*
 * Carries one log entry from the calling thread to the logger's worker thread. There it always
 * goes to logcat. When its level passes the threshold and a path is set, it is also appended to
 * the log file with a formatted timestamp.
 */
package com.netease.nim.hotfix.log;

import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

/**
 * Log task
 */

final class LogTask implements Runnable {

    private long timestamp;
    private int level;
    private String tag;
    private long threadId;
    private String message;
    private Throwable throwable;

    LogTask(long timestamp, int level, String tag, long threadId, String message, Throwable cause) {
        this.timestamp = timestamp;
        this.level = level;
        this.tag = tag;
        this.threadId = threadId;
        this.message = message;
        this.throwable = cause;
    }

    @Override
    public final void run() {
        String time = FileLogger.dateFormat.format(new Date(timestamp));

        // always print to adb
        Log.println(level, tag, threadId + "/" + message + '\n' + Log.getStackTraceString(throwable));

        // Levels follow the android.util.Log constants. With a threshold of INFO, a DEBUG entry
        // reaches logcat but not the file.
        if (FileLogger.logLevel <= level) {
            if (!TextUtils.isEmpty(FileLogger.logFilePath)) {
                StringBuilder builer = new StringBuilder();
                builer.append(time).append(": ").append(tag).append(": ").append(message).append("\n");
                if (throwable != null) {
                    builer.append(Log.getStackTraceString(throwable)).append("\n");
                }
                FileLogger.writeToFile(builer.toString(), FileLogger.logFilePath);
            }
        }
    }
}
