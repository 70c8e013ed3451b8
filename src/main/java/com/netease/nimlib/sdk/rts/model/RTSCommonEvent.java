/*
 * The event and the account are fixed by the constructor, while the session id is filled in later
 * through setSessionId and is null until then. RTSCalleeAckEvent extends this class.
 */
package com.netease.nimlib.sdk.rts.model;

import com.netease.nimlib.sdk.rts.constant.RTSEventType;

/**
 * An event of a session: what happened, the account that caused it, and the session it belongs to.
 */
public class RTSCommonEvent {
    private final RTSEventType event;
    private final String account;
    private String sessionId;

    public RTSCommonEvent(RTSEventType event, String account) {
        this.event = event;
        this.account = account;
    }

    public RTSEventType getEvent() {
        return event;
    }

    public String getAccount() {
        return account;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
