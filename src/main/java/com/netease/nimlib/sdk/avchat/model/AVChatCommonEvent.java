/*
 * Pairs an event type with the session data it arose in. The chat id and account getters read
 * through to that data on every call, so they return whatever the data returns at that moment.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

/**
 * An event of a call: what happened, and the session it happened in.
 */
public class AVChatCommonEvent {
    private final AVChatEventType event;
    private final AVChatData data;

    public AVChatCommonEvent(AVChatEventType event, AVChatData data) {
        this.event = event;
        this.data = data;
    }

    public AVChatEventType getEvent() {
        return event;
    }

    public long getChatId() {
        return data.getChatId();
    }

    /**
     * The account that sent the event, when the server names it.
     */
    public String getAccount() {
        return data.getAccount();
    }
}
