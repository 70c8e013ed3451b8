package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatControlCommand;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

/**
 * \if ENGLISH
 * Call control event structure
 * \else
 * 音视频控制事件结构
 * \endif
 */
public class AVChatControlEvent extends AVChatCommonEvent {

    /**
     * \if ENGLISH
     * Control command type
     * \else
     * 控制指令类型
     * \endif
     */
    private AVChatControlCommand controlCommand;

    /**
     * \if ENGLISH
     * Constructor of call control event structure
     * \param type Event type
     * \param data Event data
     * \param controlCommand control command
     * \else
     * 音视频控制事件结构体的构造函数
     * \endif
     */
    public AVChatControlEvent(AVChatEventType type, AVChatData data, AVChatControlCommand controlCommand) {
        // Event type and data go to AVChatCommonEvent; only the command is held here.
        super(type, data);

        // The command is stored as given with no null check, so getControlCommand returns whatever
        // the caller passed, null included.
        this.controlCommand = controlCommand;
    }

    /**
     * \if ENGLISH
     * Get the control command type
     * \return Control command type
     * \else
     * 取得控制指令类型
     * \endif
     */
    public AVChatControlCommand getControlCommand() {
        return controlCommand;
    }
}
