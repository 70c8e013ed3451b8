package com.netease.nimlib.sdk.avchat.constant;

/**
 * \if ENGLISH
 * \brief A/V connection timeout event type
 * \else
 * \brief 音视频连接超时事件类型
 * \endif
 */
public enum AVChatTimeOutEvent {

    /**
     * Caller timed out without reply
     */
    OUTGOING_TIMEOUT,

    /**
     * Callee timed out or did not take action
     */
    INCOMING_TIMEOUT,

    /**
     * Network broken
     */
    NET_BROKEN_TIMEOUT
}
