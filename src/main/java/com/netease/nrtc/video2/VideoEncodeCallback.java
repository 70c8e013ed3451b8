package com.netease.nrtc.video2;

import com.netease.nrtc.annotation.Keep;

import java.nio.ByteBuffer;

/**
 * 编码回调
 */
public interface VideoEncodeCallback {

    /**
     * 编码结束，等待发送
     */
    @Keep
    int onEncoded(ByteBuffer content, int dataLen, byte type, byte tempId, long timestampMs, long transTimeUs, boolean isRemote,
                  int rotation);
}
