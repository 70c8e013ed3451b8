/*
 * Converts display values: Surface rotation constants to degrees, the default display's current
 * rotation to degrees, and an int code into a RendererCommon.ScalingType constant.
 */
package com.netease.nrtc.util;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.nrtc.video2.gl.RendererCommon;

public final class DisplayUtils {

    public static int rotationToDegrees(int rotation) {
        int deg = 0;
        // Any value other than the four ROTATION constants falls through and yields 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                deg = 0;
                break;
            case Surface.ROTATION_90:
                deg = 90;
                break;
            case Surface.ROTATION_180:
                deg = 180;
                break;
            case Surface.ROTATION_270:
                deg = 270;
                break;
        }
        return deg;
    }

    public static int getDisplayRotation(Context context) {
        // Reads the rotation of the WindowManager's default display, not of any particular window.
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        return rotationToDegrees(wm.getDefaultDisplay().getRotation());
    }

    public static int toScaleType(int type) {
        // Code 0 is fit, 1 is fill, 2 is balanced.
        switch (type) {
            case 0:
                return RendererCommon.ScalingType.SCALE_ASPECT_FIT;
            case 1:
                return RendererCommon.ScalingType.SCALE_ASPECT_FILL;
            case 2:
                return RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
        }

        // Any other code, including negatives, falls back to balanced, the same as 2.
        return RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    }
}
