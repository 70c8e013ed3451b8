package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

/**
 * \if ENGLISH
 * Callee ACK event structure
 * \else
 * 被叫ACK事件结构
 * \endif
 */
public class AVChatCalleeAckEvent extends AVChatCommonEvent {

    /**
     * \if ENGLISH
     * The device type is ready or not
     * \else
     * 设备是否准备完成
     * \endif

     */
    private boolean isDeviceReady = false;

    /**
     * \if ENGLISH
     * Constructor of callee ACK event structure
     * \param type Event type
     * \param data Event data
     * \else
     * 被叫ACK事件结构体的构造函数
     * \endif

     */
    public AVChatCalleeAckEvent(AVChatEventType type, AVChatData data) {
        // Readiness is not a constructor argument. The flag stays false until setDeviceIsReady is
        // called, so isDeviceReady reports false for events that never set it.
        super(type, data);
    }

    /**
     * \if ENGLISH
     * Get the device type readiness status
     * \return Return if the device is ready
     * \else
     * 取得设备类型准备状态
     * \endif

     */
    public boolean isDeviceReady() {
        return isDeviceReady;
    }

    /**
     * \if ENGLISH
     * Set whether the device type is ready or not
     * \param isDeviceReady Whether the device is ready
     * \else
     * 设置设备类型是否准备好
     * \endif

     */
    public void setDeviceIsReady(boolean isDeviceReady) {
        this.isDeviceReady = isDeviceReady;
    }
}
