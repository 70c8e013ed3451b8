/*
 * Reports whether the device runs Android API level 14 or higher.
 */
package com.netease.nimlib.avchat.util;

import android.os.Build;

public final class SdkVersion {
    public SdkVersion() {
    }

    public static boolean isAtLeastApi14() {
        return Build.VERSION.SDK_INT>= 14;
    }
}
