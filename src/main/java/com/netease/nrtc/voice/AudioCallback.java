/*
 * Receives engine status messages, optional per-buffer processing of recorded audio, and speaker
 * energy reports.
 */
package com.netease.nrtc.voice;

import com.netease.nrtc.sdk.common.NRtcAudioFrame;

public interface AudioCallback {
    void onMessage(int code, String message);

    int processFrame(NRtcAudioFrame audioFrameData);

    void onSpeakerReport(int totalEnergy, long[] ids, int[] energys, int peak);
}
