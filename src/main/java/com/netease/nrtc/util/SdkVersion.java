/*
 * Tells whether the device's Android API level reaches a given one, so callers can gate newer
 * platform calls.
 */
package com.netease.nrtc.util;

import android.os.Build;

public final class SdkVersion {

    /**
     * True when the device runs the given API level or a newer one.
     */
    public static boolean isAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
