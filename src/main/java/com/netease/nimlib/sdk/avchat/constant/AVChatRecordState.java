/*
 * Gives the three outcomes a call record can carry.
 */
package com.netease.nimlib.sdk.avchat.constant;

/**
 * How a call ended, as its call record tells.
 */
public enum AVChatRecordState {
    Success,
    Missed,
    Rejected
}
