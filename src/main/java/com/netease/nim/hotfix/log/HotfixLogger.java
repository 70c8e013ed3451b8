/*
 * Gives the SDK a static logging front end over FileLogger. Each entry's tag is the process tag
 * plus HOTFIX for SDK messages, or plus TINKER for the format helpers used by the Tinker adapter.
 * Instances have a separate use: they carry a ResponseCallback together with either a class or a
 * file path, with the other field left null, and are passed to HttpClient.
 */
package com.netease.nim.hotfix.log;

import com.netease.nim.hotfix.core.HotfixSdk;
import com.netease.nim.hotfix.net.callback.ResponseCallback;

/**
 * Logging Facade
 */
public class HotfixLogger {

    private static String processTag;

    public ResponseCallback callback = null;

    public Class clazz = null;

    public String filePath = null;

    /**
     * Init file logger
     *
     * @param logFolder where log file will stay
     */

    public static void init(String logFolder, int level) {
        // Read once here and used by withPrefix for every later entry, so before init a tag starts
        // with the text null.
        processTag = HotfixSdk.getProcessTag();
        FileLogger.init(logFolder, "nim_hotfix_sdk.log", level);
    }

    public static void debug(String msg) {
        FileLogger.debug(withPrefix("HOTFIX"), msg);
    }

    public static void info(String msg) {
        FileLogger.info(withPrefix("HOTFIX"), msg);
    }

    public static void error(String msg) {
        FileLogger.error(withPrefix("HOTFIX"), msg);
    }

    public static void errorWithCause(String msg, Throwable cause) {
        FileLogger.errorWithCause(withPrefix("HOTFIX"), msg, cause);
    }

    static void debugFormat(String format, Object... args) {
        // Formatting is skipped when there are no arguments, so a message such as 100% is logged
        // as written instead of being parsed as a format.
        String msg = (args == null || args.length == 0) ? format : String.format(format, args);
        FileLogger.debug(withPrefix("TINKER"), msg);
    }

    static void infoFormat(String format, Object... args) {
        String msg = (args == null || args.length == 0) ? format : String.format(format, args);
        FileLogger.info(withPrefix("TINKER"), msg);
    }

    static void errorFormat(Throwable t, String format, Object... args) {
        String msg = (args == null || args.length == 0) ? format : String.format(format, args);
        FileLogger.errorWithCause(withPrefix("TINKER"), msg, t);
    }

    private static String withPrefix(String tag) {
        return processTag + tag;
    }

    public HotfixLogger(ResponseCallback callback, Class clazz) {
        this.callback = callback;
        this.clazz = clazz;
    }

    public HotfixLogger(ResponseCallback callback, String filePath) {
        this.callback = callback;
        this.filePath = filePath;
    }
}
