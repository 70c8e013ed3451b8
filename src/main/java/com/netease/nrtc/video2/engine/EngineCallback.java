package com.netease.nrtc.video2.engine;

import com.netease.nrtc.sdk.common.NRtcVideoFrame;

/**
 * 视频收发模块的回调接口。
 */
public interface EngineCallback {
    void onFirstFrameRendered(long id);

    /**
     * Per-channel callbacks take the channel id as their first argument; deliverFrame,
     * onCapturerStarted and onCapturerStopped are not tied to one channel.
     */
    void onFrameResolutionChanged(long id, int width, int height, int rotation);

    void onSnapshot(long id, boolean success, String path);

    void onChannelMessage(long id, int mediaType, String message);

    int deliverFrame(NRtcVideoFrame frame);

    void onFirstVideoFrameAvailable(long id);

    void onRemoteKeyFrameRequest(long id);

    void onVideoFpsReported(long id, int fps);

    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
