package com.netease.nrtc.video2.capture;

import java.nio.ByteBuffer;

/**
 * 捕捉回调接口
 */
public interface FrameSink {
    /**
     * 视频捕捉启动结果
     */
    void onCapturerStarted(boolean success);

    /**
     * 实时视频捕捉回调
     *
     * @param data      采集的数据
     * @param frameSize 数据的长度
     * @param format    数据的格式
     * @param rotation  数据的角度
     * @param isMirror  数据是否镜像
     * @param timestamp 时间戳
     */
    void onFrame(ByteBuffer data, int frameSize, VideoFormat format, int rotation, boolean isMirror, long timestamp);

    /**
     * 视频捕捉停止
     */
    void onCapturerStopped();
}
