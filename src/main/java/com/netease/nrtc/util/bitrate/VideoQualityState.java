/*
 * Holds the video state that getSuggestedBitrate reads: capture size, network class,
 * maximum-bitrate override, percentage band and custom bitrates per class. setNetworkLevel turns a
 * network level into that class.
 */
package com.netease.nrtc.util.bitrate;

import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.video2.engine.VideoQualityPolicy;

public final class VideoQualityState {
    int width = 352;
    int height = 288;
    // 1 selects the cellular, 2 the Wi-Fi and 3 the ethernet custom bitrate
    byte level = 2;
    int overrideBitrate = 0;
    int minPercent = 40;
    int maxPercent = 80;
    RtcConfig.CodecBitrate cellularBitrate = null;
    RtcConfig.CodecBitrate wifiBitrate = null;
    RtcConfig.CodecBitrate ethernetBitrate = null;

    VideoQualityState() {
    }

    final void setNetworkLevel(int networkLevel) {
        // Level 10 maps to 3 (ethernet), 20 to 2 (Wi-Fi) and 30 to 50 to 1 (cellular); other
        // values such as 60 keep the previous class, which starts at 2.
        switch (networkLevel) {
            case 10:
                level = 3;
                break;
            case 20:
                level = 2;
                break;
            case 30:
            case 40:
            case 50:
                level = 1;
                break;
        }
    }

    final int getResolutionLevel() {
        // Uses 352×288 until setVideoResolution changes the size.
        return VideoQualityPolicy.pixelsToLevel(width, height);
    }
}
