/*
 * Adds the answering client's type, fixed at construction, to the common call event; the inherited
 * getters still give the event type, chat id and account.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

/**
 * Another online client of this account answered the incoming call.
 */
public class AVChatOnlineAckEvent extends AVChatCommonEvent {
    private final int clientType;

    public AVChatOnlineAckEvent(AVChatEventType event, AVChatData data, int clientType) {
        super(event, data);
        this.clientType = clientType;
    }

    /**
     * The type of the client that answered.
     */
    public int getClientType() {
        return clientType;
    }
}
