/*
 * Sends each log line either to a native logger or to Logcat, depending on a static reference
 * count. retain and release change that count under one ReentrantLock and create or dispose the
 * native logger only on the first and last reference. The log methods read the volatile count
 * without taking the lock, and the two-argument overloads pass -1 as the traceId. setTraceFilter
 * and setTraceFile are native, taking an int level from LogLevel and a file path.
 */
package com.netease.nrtc.trace;

import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 日志工具类：引用计数大于0时交给底层日志打印，否则打印到Logcat。
 */
public class OrcTrace {

    /**
     * Number of outstanding retain calls; volatile so the unlocked checks in the log methods see
     * the latest value.
     */
    private static volatile int refCount = 0;
    private static ReentrantLock lock = new ReentrantLock();

    static native void create();

    static native void dispose();

    /**
     * 增加引用计数，首次引用时创建底层日志。
     */
    public static void retain() {
        try {
            lock.lock();
            // Only the 0 to 1 transition creates the native logger, so nested retains share one
            // instance.
            if (++refCount == 1) {
                create();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 减少引用计数，计数归零时释放底层日志。
     */
    public static void release() {
        try {
            lock.lock();
            // Only the 1 to 0 transition disposes; an extra release drives the count to -1, which
            // is clamped back to 0 without calling dispose again.
            if (--refCount == 0) {
                dispose();
            } else if (refCount < 0) {
                refCount = 0;
            }
        } finally {
            lock.unlock();
        }
    }

    static native void info(String tag, long traceId, String content);

    static native void error(String tag, long traceId, String content);

    static native void debug(String tag, long traceId, String content);

    /**
     * 打印Info日志，传入TraceID。
     */
    public static void logInfo(String tag, long traceId, String content) {
        // With no retain outstanding the native side is skipped and traceId is dropped, since
        // Log.i takes only tag and message.
        if (refCount > 0) {
            info(tag, traceId, content);
        } else {
            Log.i(tag, content);
        }
    }

    /**
     * 打印Error日志，传入TraceID。
     */
    public static void logError(String tag, long traceId, String content) {
        if (refCount > 0) {
            error(tag, traceId, content);
        } else {
            Log.e(tag, content);
        }
    }

    /**
     * 打印Debug日志，传入TraceID。
     */
    public static void logDebug(String tag, long traceId, String content) {
        if (refCount > 0) {
            debug(tag, traceId, content);
        } else {
            Log.d(tag, content);
        }
    }

    /**
     * 打印Info日志。
     */
    public static void logInfo(String tag, String content) {
        // -1 stands in as the traceId when the caller has none.
        logInfo(tag, -1, content);
    }

    /**
     * 打印Error日志。
     */
    public static void logError(String tag, String content) {
        logError(tag, -1, content);
    }

    /**
     * 打印Debug日志。
     */
    public static void logDebug(String tag, String content) {
        logDebug(tag, -1, content);
    }

    /**
     * 设置日志等级，他会过滤不能打印的日志。
     *
     * @param level {@link com.netease.nrtc.trace.OrcTrace.LogLevel }
     */
    public static native void setTraceFilter(int level);

    /**
     * 设置日志文件路径。
     */
    public static native void setTraceFile(String path, boolean multiThread);

    /**
     * 日志等级。
     */
    public enum LogLevel {

        /**
         * Values rise with severity from 0 to 6; setTraceFilter takes the int level field, not the
         * enum.
         */
        kTraceNone(0x0000),
        kTraceVerbose(0x0001),
        kTraceDebug(0x0002),
        kTraceInfo(0x0003),
        kTraceWarn(0x0004),
        kTraceError(0x0005),
        kTraceFatal(0x0006);

        public final int level;

        LogLevel(int level) {
            this.level = level;
        }
    }
}
