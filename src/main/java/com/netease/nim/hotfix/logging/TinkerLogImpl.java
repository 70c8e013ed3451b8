/*
 * Routes Tinker's log calls into HotfixLogger, dropping Tinker's own tag so each line carries the
 * process tag plus TINKER.
 */
package com.netease.nim.hotfix.logging;

import com.tencent.tinker.lib.util.TinkerLog;

public class TinkerLogImpl implements TinkerLog.TinkerLogImp {

    @Override
    public void v(String tag, String format, Object... args) {
        // Verbose and warning messages are logged at info level.
        HotfixLogger.infoFormat(format, args);
    }

    @Override
    public void i(String tag, String format, Object... args) {
        HotfixLogger.infoFormat(format, args);
    }

    @Override
    public void w(String tag, String format, Object... args) {
        HotfixLogger.infoFormat(format, args);
    }

    @Override
    public void d(String tag, String format, Object... args) {
        HotfixLogger.debugFormat(format, args);
    }

    @Override
    public void e(String tag, String format, Object... args) {
        HotfixLogger.infoFormat(format, args);
    }

    @Override
    public void printErrStackTrace(String tag, Throwable tr, String format, Object... args) {
        // The only method here that passes a throwable, so its stack trace reaches Logcat and, at
        // error level, the file.
        HotfixLogger.errorFormat(tr, format, args);
    }
}
