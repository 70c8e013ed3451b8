package com.netease.nrtc.video2.engine;

import com.netease.nrtc.sdk.common.NRtcVideoFrame;

/**
 * 视频收发模块的回调接口。
 */
public interface EngineCallback {
    void pauseChannel(long id);

    /**
     * Per-channel callbacks take the channel id as their first argument; deliverFrame, setMuted
     * and release are not tied to one channel.
     */
    void onChannelSize(long id, int width, int height, int rotation);

    void onChannelState(long id, boolean alive, String connectionId);

    void onChannelMessage(long id, int mediaType, String message);

    int deliverFrame(NRtcVideoFrame frame);

    void startChannel(long id);

    void stopChannel(long id);

    void setChannelScale(long id, int mode);

    void setMuted(boolean mute);

    void release();
}
