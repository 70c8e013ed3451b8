/*
 * Lets observers subscribe to, or leave, the server's per-channel session events, each wrapped in
 * a ChannelEvent.
 */
package com.netease.nimlib.rts;

import com.netease.nimlib.sdk.Observer;

/**
 * The server's session events (callee and online-client acks, hang-ups, control commands), for the
 * sessions to pick theirs by channel id.
 */
public interface ObserverService {
    void observeEvent(Observer<ChannelEvent> observer, boolean register);
}
