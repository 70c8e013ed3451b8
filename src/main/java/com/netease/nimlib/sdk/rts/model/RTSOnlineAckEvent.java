/*
 * Holds the client type of the other client that answered the session; the caller picks the event
 * type, and the common event gets a null account.
 */
package com.netease.nimlib.sdk.rts.model;

import com.netease.nimlib.sdk.rts.constant.RTSEventType;

/**
 * Another client of the called account answered the session; its client type.
 */
public class RTSOnlineAckEvent extends RTSCommonEvent {
    private final int clientType;

    public RTSOnlineAckEvent(RTSEventType event, int clientType) {
        super(event, null);
        this.clientType = clientType;
    }

    public int getClientType() {
        return clientType;
    }
}
