/*
 * Mutable holder for one video frame: pixel ByteBuffer, size, rotation, length and format code.
 */
package com.netease.nrtc.sdk.common;

import java.nio.ByteBuffer;

public class NRtcVideoFrame {

    public interface ImageFormat {
        public static final int I420 = 1;
        public static final int NV21 = 13;
    }

    public ByteBuffer data;
    public int width;
    public int height;
    public int dataLen;
    public int rotate;
    public int format;  // @see #ImageFormat
}
