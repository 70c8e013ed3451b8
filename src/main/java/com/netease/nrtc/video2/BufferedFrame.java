package com.netease.nrtc.video2;

import com.netease.nrtc.sdk.common.NRtcVideoFrame;

/**
 * VideoBuffer的输入输出
 */
public class BufferedFrame extends NRtcVideoFrame {

    public long absTimestamp; //绝对时间(ms)
    public int frameIndex; //帧序号
    public byte gopIndex; //所属关键帧组
    public byte temporalLayer; //0 为 t0 帧
    public byte keyFrame; //1 为关键帧
    /**
     * A change of group makes VideoBuffer.offer reset the whole buffer.
     */
    public int group;
    public boolean highPriority; //缓存满时不被低优先级帧挤出
    public long captureTime; //到达时间(ms)
    public int flags; //编码标志，随包头发送
}
