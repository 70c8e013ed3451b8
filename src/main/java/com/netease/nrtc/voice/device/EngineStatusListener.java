/*
 * Audio device status events; VoiceEngineImpl forwards each as a numbered onMessage.
 */
package com.netease.nrtc.voice.device;

public interface EngineStatusListener {
    void onWarning(String warning);

    void onInfo(String info);

    void onOpening();

    void onClosed();

    void onOpened();
}
