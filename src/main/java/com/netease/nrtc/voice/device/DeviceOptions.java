/*
 * Three process-wide switches read by AudioRecorder.enableNs, enableAgc and enableAec. They are
 * volatile, so a change from any thread is seen by the next enable call. A recorder that has
 * already started keeps the effects it was started with.
 */
package com.netease.nrtc.voice.device;

/**
 * Which voice effects the SDK's own (native) implementation does instead of the platform's.
 * AudioRecorder leaves a platform effect off while its software switch is on.
 */
public final class DeviceOptions {
    static volatile boolean softwareAgc = false;
    static volatile boolean softwareAec = false;
    static volatile boolean softwareNs = false;

    public static void setSoftwareAgc(boolean enable) {
        softwareAgc = enable;
    }

    public static void setSoftwareAec(boolean enable) {
        softwareAec = enable;
    }

    public static void setSoftwareNs(boolean enable) {
        softwareNs = enable;
    }
}
