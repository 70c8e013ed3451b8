package com.netease.nimlib.sdk.avchat.constant;

/**
 * \if ENGLISH
 * Enumeration class of video data format
 * \else
 * 视频数据格式枚举
 * \endif
 */
public interface AVChatImageFormat {

        /**
         * \if ENGLISH
          * The color (or signal) vector space is yuv and the kPixelsPerFrame megapixels
         * \else
         * 颜色（或信号）矢量空间为yuv且kPixelsPerFrame兆像素
         * \endif
         */
    int I420 = 1;


    // NV21

    /**
     * \if ENGLISH
     * Android exclusive, color (or signal) vector space is NV21 and kPixelsPerFrame megapixels
     * \else
     * Android 专有,颜色（或信号）矢量空间为NV21且kPixelsPerFrame兆像素
     * \endif
     */
    int NV21 = 13;



}
