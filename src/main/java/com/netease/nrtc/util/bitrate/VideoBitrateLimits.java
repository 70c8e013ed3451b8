/*
 * Stores bandwidth and packet-loss thresholds plus an RTT minimum and maximum for each network
 * class. selectLevel copies the pair for a network level into currentMinRtt and currentMaxRtt,
 * sets networkType from net_config and records the level. The controller's getters read these
 * fields.
 */
package com.netease.nrtc.util.bitrate;

import com.netease.nrtc.net.net_config;

public final class VideoBitrateLimits {
    int bandwidthThreshold;
    int packetLossThreshold;
    private int rtt3gMin;
    private int rtt4gMin;
    private int rtt2gMin;
    private int rttWifiMin;
    private int rtt2gMax;
    private int rtt3gMax;
    private int rtt4gMax;
    private int rttWifiMax;
    int networkType;
    int currentMinRtt;
    int currentMaxRtt;
    int level;

    VideoBitrateLimits() {
        // These defaults match the fallbacks in BitrateController.init; the maxima for 2G to Wi-Fi
        // come first, then the minima.
        setThresholds(27000, 6, 900, 800, 800, 700, 400, 300, 300, 300);
    }

    final void setThresholds(int bandwidthThreshold, int packetLossThreshold, int rtt2gMax, int rtt3gMax, int rtt4gMax, int rttWifiMax, int rtt2gMin, int rtt3gMin, int rtt4gMin, int rttWifiMin) {
        this.bandwidthThreshold = bandwidthThreshold;
        this.packetLossThreshold = packetLossThreshold;
        this.rtt2gMax = rtt2gMax;
        this.rtt3gMax = rtt3gMax;
        this.rtt4gMax = rtt4gMax;
        this.rttWifiMax = rttWifiMax;
        this.rtt2gMin = rtt2gMin;
        this.rtt3gMin = rtt3gMin;
        this.rtt4gMin = rtt4gMin;
        this.rttWifiMin = rttWifiMin;
    }

    final void selectLevel(int networkLevel) {
        // Levels 10 and 20 select Wi-Fi, 30 selects 4G, 40 and 60 select 3G, and 50 selects 2G.
        // Any other value reports an unknown type but still uses the Wi-Fi RTT pair.
        switch (networkLevel) {
            case 10:
            case 20:
                this.networkType = net_config.NET_TYPE_WIFI;
                this.currentMaxRtt = rttWifiMax;
                this.currentMinRtt = rttWifiMin;
                break;
            case 30:
                this.networkType = net_config.NET_TYPE_4G;
                this.currentMaxRtt = rtt4gMax;
                this.currentMinRtt = rtt4gMin;
                break;
            case 40:
            case 60:
                this.networkType = net_config.NET_TYPE_3G;
                this.currentMaxRtt = rtt3gMax;
                this.currentMinRtt = rtt3gMin;
                break;
            case 50:
                this.networkType = net_config.NET_TYPE_2G;
                this.currentMaxRtt = rtt2gMax;
                this.currentMinRtt = rtt2gMin;
                break;
            default:
                this.networkType = net_config.NET_TYPE_UNKNOWN;
                this.currentMaxRtt = rttWifiMax;
                this.currentMinRtt = rttWifiMin;
                break;
        }
        this.level = networkLevel;
    }
}
