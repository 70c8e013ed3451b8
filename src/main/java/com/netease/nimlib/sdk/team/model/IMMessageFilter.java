package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.msg.model.IMMessage;

/**
 * Lets the app keep received messages out of the store and the receive observers.
 */
public interface IMMessageFilter {
    /**
     * True drops the message.
     */
    boolean shouldIgnore(IMMessage message);
}
