/*
 * Inspects the host app's Context: whether its ApplicationInfo carries the debuggable flag, and
 * whether its package name starts with either of two fixed prefixes.
 */
package com.netease.nrtc.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class AppInfo {

    public static boolean isDebuggable(Context context) {
        Preconditions.checkNotNull(context);
        boolean debuggable = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        return debuggable;
    }

    public static boolean isInternalApp(Context context) {
        String pckName = context.getPackageName();
        return pckName.startsWith("com.netease") || pckName.startsWith("im.yixin");
    }
}
