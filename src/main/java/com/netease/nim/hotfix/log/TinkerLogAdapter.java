/*
 * Routes the Tinker library's log calls into HotfixLogger's format helpers, which tag entries with
 * TINKER and drop the tag argument Tinker passes. Most levels go through infoFormat. d maps to
 * debugFormat, and printErrStackTrace keeps the throwable so its stack trace is written too.
 */
package com.netease.nim.hotfix.log;

import com.tencent.tinker.lib.util.TinkerLog.TinkerLogImp;

/**
 * Tinker log tool util implementation
 */
public final class TinkerLogAdapter implements TinkerLogImp {

    @Override
    public final void v(String tag, String msg, Object... objects) {
        HotfixLogger.infoFormat(msg, objects);
    }

    @Override
    public final void i(String tag, String msg, Object... objects) {
        HotfixLogger.infoFormat(msg, objects);
    }

    @Override
    public final void w(String tag, String msg, Object... objects) {
        HotfixLogger.infoFormat(msg, objects);
    }

    @Override
    public final void d(String tag, String msg, Object... objects) {
        HotfixLogger.debugFormat(msg, objects);
    }

    @Override
    public final void e(String tag, String msg, Object... objects) {
        HotfixLogger.infoFormat(msg, objects);
    }

    @Override
    public final void printErrStackTrace(String tag, Throwable tr, String format, Object... objects) {
        HotfixLogger.errorFormat(tr, format, objects);
    }
}
