/*
 * Integer values for RtcConfig.rtc_type and IRtcEngine.getRtcMode: 1 is voice, 2 is video.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcMode {
    int VOICE = 1;//语音模式
    int VIDEO = 2;//视频模式
}
