/*
 * An immutable pair of session id and time, fixed by the constructor;
 * MsgServiceObserver.observeMessageReceipt delivers these in lists.
 */
package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;

/**
 * A read receipt of a P2P session: the messages up to time are read.
 */
public class MessageReceipt implements Serializable {
    private final String sessionId;
    private final long time;

    public MessageReceipt(String sessionId, long time) {
        this.sessionId = sessionId;
        this.time = time;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTime() {
        return time;
    }
}
