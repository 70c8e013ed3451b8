/*
 * The kind carried by RTSCommonEvent and its subclass RTSCalleeAckEvent.
 */
package com.netease.nimlib.sdk.rts.constant;

/**
 * What a session event reports.
 */
public enum RTSEventType {
    CALLEE_ACK_AGREE,
    CALLEE_ACK_REJECT,
    /**
     * Another client of the called account answered.
     */
    CALLEE_ONLINE_CLIENT_ACK_AGREE,
    CALLEE_ONLINE_CLIENT_ACK_REJECT,
    PEER_HANG_UP,
    CONTROL_NOTIFICATION
}
