/*
 * Front end for the SDK's logging: prefixes every tag with the process tag and forwards to
 * FileLogger, using HOTFIX for SDK messages and TINKER for messages relayed from Tinker. init must
 * run first, both to fix the process tag and to give FileLogger its file path and level.
 */
package com.netease.nim.hotfix.logging;

import com.netease.nim.hotfix.core.HotfixManager;

public class HotfixLogger {

    private static final String TAG_PREFIX = "HOTFIX";
    private static String processTag;

    public static void init(String logDir, int logLevel) {
        // Read once; until init runs the tag starts with "null".
        processTag = HotfixManager.getProcessTag();

        // 文件日志初始化
        FileLogger.init(logDir, "nim_hotfix_sdk.log", logLevel);
    }

    public static void debug(String msg) {
        FileLogger.debug(prefixTag(TAG_PREFIX), passthrough(msg));
    }

    public static void info(String msg) {
        FileLogger.info(prefixTag(TAG_PREFIX), passthrough(msg));
    }

    public static void error(String msg) {
        FileLogger.error(prefixTag(TAG_PREFIX), passthrough(msg));
    }

    public static void error(String msg, Throwable tr) {
        FileLogger.error(prefixTag(TAG_PREFIX), passthrough(msg), tr);
    }

    /**
     * 此处尤其是为了输出TinkerLog对应的日志信息
     */
    static void debugFormat(String format, Object... args) {
        // Formatting only when arguments are given keeps a bare message containing % from being
        // treated as a format string.
        if (args != null && args.length != 0) {
            format = String.format(format, args);
        }
        FileLogger.debug(prefixTag("TINKER"), passthrough(format));
    }

    static void infoFormat(String format, Object... args) {
        if (args != null && args.length != 0) {
            format = String.format(format, args);
        }
        FileLogger.info(prefixTag("TINKER"), passthrough(format));
    }

    static void errorFormat(Throwable throwable, String format, Object... args) {
        if (args != null && args.length != 0) {
            format = String.format(format, args);
        }
        FileLogger.error(prefixTag("TINKER"), passthrough(format), throwable);
    }

    private static String passthrough(String msg) {
        return msg;
    }

    private static String prefixTag(String tag) {
        // Joined with no separator.
        return processTag + tag;
    }
}
