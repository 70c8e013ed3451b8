/*
 * Thin wrappers that forward to android.util.Log at debug, info, warn or error level, passing the
 * tag and any throwable through as given.
 */
package com.netease.nimlib.log;

import android.util.Log;

/**
 * The SDK's log: every line goes to the Android log under the given tag.
 */
public final class Logger {
    private Logger() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
