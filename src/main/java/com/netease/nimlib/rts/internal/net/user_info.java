/*
 * Carries the uid that RtsEngineImpl.onUserJoin forwards to its listener.
 */
package com.netease.nimlib.rts.internal.net;

/**
 * A user who joined the tunnel channel.
 */
public final class user_info {
    public long uid;
}
