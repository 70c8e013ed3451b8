package com.netease.nimlib.sdk.avchat.model;

/**
 * \if ENGLISH
 * Audio frame data structure
 * \else
 * 音频帧数据结构
 * \endif
 */
public class AVChatAudioFrame {
    
    /**
     * \if ENGLISH
     * AV frame data
     * \else
     * 帧数据
     * \endif
     */
    public byte[] data;

    /**
     * \if ENGLISH
     * Length
     * \else
     * 帧数据长度
     * \endif

     */
    public int dataLen;

    /**
     * \if ENGLISH
     * Sampling rate
     * \else
     * 采样率
     * \endif

     */
    public int sampleRateInHz;

    /**
     * \if ENGLISH
     * Sound channel count
     * \else
     * 声道数
     * \endif

     */
    public int channels;

    /**
     * \if ENGLISH
     * Audio frame data format
     * \else
     * 音频帧数据格式
     * \endif
     */
    public int audioFormat;
}
