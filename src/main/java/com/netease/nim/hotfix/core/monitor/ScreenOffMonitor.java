/*
 * Entry point for device-state monitoring. Constructing it registers a one-shot screen-off
 * receiver for the given listener, while the static methods start and query foreground tracking
 * through ForegroundTracker.
 */
package com.netease.nim.hotfix.core.monitor;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Build.VERSION;

public class ScreenOffMonitor {
    public ScreenOffMonitor(Context context, ScreenOffListener screenOffListener) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        context.registerReceiver(new ScreenOffReceiver(this, screenOffListener), intentFilter);
    }

    public static void startMonitor(Context context) {
        if (isSupported()) {
            ForegroundTracker.init(context);
        }
    }

    /**
     * Below the supported API level no tracking is started, so the app is always reported as in
     * the foreground.
     */
    public static boolean isAppInBackground() {
        if (!isSupported()) {
            return false;
        }
        return ForegroundTracker.isBackground();
    }

    /**
     * Ice Cream Sandwich is API 14; startMonitor and isAppInBackground both gate on this.
     */
    private static boolean isSupported() {
        return VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
