/*
 * Argument and null checks that throw on failure, plus logCallResult. logCallResult logs a
 * method's outcome through OrcTrace, at info level on success and error level on failure, and
 * returns the same boolean so the call can be written inline.
 */
package com.netease.nrtc.util;

import com.netease.nrtc.trace.OrcTrace;

public final class Preconditions {

    public static boolean logCallResult(boolean result, String tag, String method) {
        if (result) {
            OrcTrace.logInfo(tag, "call method [" + method + "] succeed.");
        } else {
            OrcTrace.logError(tag, "call method [" + method + "] failed.");
        }
        return result;
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            // String.valueOf turns a null message into "null" instead of failing.
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * Returns the reference typed as Object, so callers must cast it to use it.
     */
    public static Object checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException();
        }

        return reference;
    }

    public static Object checkNotNull(Object reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }

        return reference;
    }
}
