/*
 * Picks audio buffer sizes by device hardware level and holds static switches for AEC, AGC and NS,
 * each with a platform-priority flag.
 */
package com.netease.nrtc.voice.audio;

import com.netease.nrtc.util.HardwareLevel;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AudioSettings {
    public static AtomicBoolean aecEnabled;
    public static AtomicBoolean agcEnabled;
    public static AtomicBoolean nsEnabled;
    public static AtomicBoolean aecPlatformPriority;
    public static AtomicBoolean agcPlatformPriority;
    public static AtomicBoolean nsPlatformPriority;

    /**
     * Input and output use separate tables keyed on HardwareLevel.getHardwareLevel(). Input treats
     * levels 2 and 3 alike, and any unlisted level falls to the default entry. The result is the
     * chosen string parsed as an int.
     */
    public static int getBufferSize(boolean isInput) {
        String size;
        if (isInput) {
            switch (HardwareLevel.getHardwareLevel()) {
                case 1:
                    size = "2";
                    break;
                case 2:
                case 3:
                    size = "5";
                    break;
                default:
                    size = "4";
                    break;
            }
        } else {
            switch (HardwareLevel.getHardwareLevel()) {
                case 1:
                    size = "25";
                    break;
                case 2:
                    size = "52";
                    break;
                default:
                    size = "4526";
                    break;
            }
        }
        return Integer.parseInt(size);
    }
}
