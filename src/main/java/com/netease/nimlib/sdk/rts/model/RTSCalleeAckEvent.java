/*
 * Extends the common event with one flag, tunReady, which is set after construction through
 * setChannelIsReady.
 */
package com.netease.nimlib.sdk.rts.model;

import com.netease.nimlib.sdk.rts.constant.RTSEventType;

/**
 * The called account's answer. On agree, whether every requested tunnel started.
 */
public class RTSCalleeAckEvent extends RTSCommonEvent {
    /**
     * Stays false until setChannelIsReady(true); the setter and the getter have different names
     * but touch this one field.
     */
    private boolean tunReady;

    public RTSCalleeAckEvent(RTSEventType event, String account) {
        super(event, account);
    }

    public void setChannelIsReady(boolean ready) {
        this.tunReady = ready;
    }

    public boolean isTunReady() {
        return tunReady;
    }
}
