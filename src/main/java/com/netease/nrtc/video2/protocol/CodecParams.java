/*
 * Holds one video encoder's layer settings and writes them as a single comma-separated key=value
 * string.
 */
package com.netease.nrtc.video2.protocol;

/**
 * 编码器的分层参数，以 "key=value,..." 字符串交给原生编码器注册。
 */
public final class CodecParams {
    public int layerType;
    public int layerCount;
    public int interval;
    public boolean frameSkip;

    /**
     * Example: layer type 4, 16 layers, interval -1, frame skip on gives
     * "layer_type=4,layer_count=16,interval=-1,frame_skip=1".
     */
    public String toParamString() {
        // Key order is fixed, and frame_skip is written as 1 or 0, never as true or false.
        return "layer_type=" + layerType + ",layer_count=" + layerCount + ",interval=" + interval
                + ",frame_skip=" + (frameSkip ? 1 : 0);
    }
}
