/*
 * Carries a control notification from a session peer: the peer account goes to the common event
 * with type CONTROL_NOTIFICATION, and the command text is kept here unchanged.
 */
package com.netease.nimlib.sdk.rts.model;

import com.netease.nimlib.sdk.rts.constant.RTSEventType;

/**
 * A control command the peer sent in the session.
 */
public class RTSControlEvent extends RTSCommonEvent {
    private final String commandInfo;

    public RTSControlEvent(String account, String commandInfo) {
        super(RTSEventType.CONTROL_NOTIFICATION, account);
        this.commandInfo = commandInfo;
    }

    public String getCommandInfo() {
        return commandInfo;
    }
}
