/*
 * Pairs a session event with its channel id, so observers of every session's events can keep only
 * their own channel's.
 */
package com.netease.nimlib.rts;

import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;

/**
 * A server event for a channel, handed to the ObserverService observers.
 */
public final class ChannelEvent {
    public final long channelId;
    public final RTSCommonEvent event;

    public ChannelEvent(long channelId, RTSCommonEvent event) {
        this.channelId = channelId;
        this.event = event;
    }
}
