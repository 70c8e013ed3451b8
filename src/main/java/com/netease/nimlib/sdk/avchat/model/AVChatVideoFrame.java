package com.netease.nimlib.sdk.avchat.model;

import java.nio.ByteBuffer;

/**
 * \if ENGLISH
 * Video frame data structure
 * \else
 * 视频帧数据结构
 * \endif
 */
public class AVChatVideoFrame {

    /**
     * \if ENGLISH
     * Width (pixel) (argument of I420 format)
     * \else
     * 宽度(像素)(I420格式的参数)
     * \endif
     */
    public int width;

    /**
     * \if ENGLISH
     * Height (pixel) (argument of I420 format)
     * \else
     * 高度(像素) (I420格式的参数)
     * \endif
     */
    public int height;

    /**
     * \if ENGLISH
     * Frame data
     * \else
     * 帧数据
     * \endif
     */
    public ByteBuffer data;

    /**
     * \if ENGLISH
     * Data length
     * \else
     * 数据长度
     * \endif
     */
    public int dataLen;

    /**
     * \if ENGLISH
     * Video frame rotation
     * \else
     *  视频帧旋转方向
     * \endif
     */
    public int rotate;

    /**
     * \if ENGLISH
     * Video frame color format
     * \else
     * 视频帧颜色格式
     * \endif
     *
     * @see com.netease.nimlib.sdk.avchat.constant.AVChatImageFormat
     */
    public int format;
}
