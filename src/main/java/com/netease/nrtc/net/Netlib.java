/*
 * Declares the static native entry points of the networking library, all implemented natively.
 * NetEngine calls the lifecycle, mode and live methods.
 */
package com.netease.nrtc.net;

public class Netlib {

    public static native int version();

    /**
     * The callback object receives all later events; NetEngine passes itself and treats a positive
     * return as success.
     */
    public static native int init(net_callback callback, rtc_parameter data,
            auth_result result);
    public static native int uninit();

    public static native int login(net_config data);

    public static native int relogin();

    public static native long[] logout(int timeout, int unused1, int unused2);

    public static native int sendAudio(final byte[] data, int timestamp, int len);

    public static native int sendVideo(final byte[] data, int timestamp, int len);

    public static native int sendNotify(final byte[] data, int len, long session);

    public static native boolean startLive(String url);

    public static native boolean stopLive();

    public static native int setMode(int mode);

    public static native int setLiveUrl(String url);

    public static native int setVideoQuality(int value);

    public static native int setVideoRateThreshold(int min, int normal,
            int max);

    public static native int setAudioRateAndRttThreshold(int min_bandwidth,
            int max_bandwidth, int min_rtt, int max_rtt);

}
