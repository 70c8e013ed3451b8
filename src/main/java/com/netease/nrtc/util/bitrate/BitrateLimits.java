/*
 * Holds audio bitrate settings for each network class and picks one bitrate and threshold pair for
 * the current level. setBitrates stores the weights and per-class bitrates and resets every
 * threshold to 10000. selectBitrateLevel copies the matching pair into the selected fields, lowers
 * the threshold by 2000 in mode 4 and remembers the level.
 */
package com.netease.nrtc.util.bitrate;

import com.netease.nrtc.engine.rawapi.RtcConfig;

public final class BitrateLimits {
    int downWeight;
    int upWeight;
    int bitrate4g;
    int bitrate2g;
    int bitrate3g;
    int bitrateWifi;
    int threshold4g;
    int threshold2g;
    int threshold3g;
    int thresholdWifi;
    int currentLevel;
    int mode;
    int selectedBitrate;
    int selectedThreshold;

    BitrateLimits() {
        // selectedBitrate and selectedThreshold stay 0 until selectBitrateLevel runs; the
        // controller calls it in init.
        this.currentLevel = 20;
        this.mode = 4;
        setBitrates(10, 10, 14000, 20000, 20000, 26000);
    }

    final void setBitrates(int downWeight, int upWeight, int bitrate2g, int bitrate3g, int bitrate4g, int bitrateWifi) {
        this.downWeight = downWeight;
        this.upWeight = upWeight;
        this.bitrate2g = bitrate2g;
        this.bitrate3g = bitrate3g;
        this.bitrate4g = bitrate4g;
        this.bitrateWifi = bitrateWifi;
        this.threshold2g = 10000;
        this.threshold3g = 10000;
        this.threshold4g = 10000;
        this.thresholdWifi = 10000;
    }

    final void selectBitrateLevel(int networkLevel) {
        // Levels 10 and 20 select Wi-Fi, 30 selects 4G, 40 and 60 select 3G, and 50 or any other
        // value selects 2G.
        switch (networkLevel) {
            case 10:
            case 20:
                this.selectedBitrate = this.bitrateWifi;
                this.selectedThreshold = this.thresholdWifi;
                break;
            case 30:
                this.selectedBitrate = this.bitrate4g;
                this.selectedThreshold = this.threshold4g;
                break;
            case 40:
            case 60:
                this.selectedBitrate = this.bitrate3g;
                this.selectedThreshold = this.threshold3g;
                break;
            case 50:
                this.selectedBitrate = this.bitrate2g;
                this.selectedThreshold = this.threshold2g;
                break;
            default:
                this.selectedBitrate = this.bitrate2g;
                this.selectedThreshold = this.threshold2g;
                break;
        }
        if (this.mode == 4) {
            // Example: Wi-Fi in mode 4 yields bitrate 26000 and threshold 10000 − 2000 = 8000.
            this.selectedThreshold -= 2000;
        }
        // Stored so setAudioCodec can reapply the same level after changing mode.
        this.currentLevel = networkLevel;
    }

    // operation: 0 replaces the value, 1 caps it, 2 raises it to at least the given value
    static int applyCodecBitrate(int bitrate, RtcConfig.CodecBitrate cb) {
        // A missing override or an unknown operation returns the default unchanged.
        if (cb == null) return bitrate;
        switch (cb.operation) {
            case 0:
                return cb.value;
            case 1:
                return Math.min(bitrate, cb.value);
            case 2:
                return Math.max(bitrate, cb.value);
        }
        return bitrate;
    }
}
