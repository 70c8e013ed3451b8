/*
 * Collects what a data tunnel joins with. RtsEngineImpl passes uid, channelId, token, address and
 * record to the native login.
 */
package com.netease.nimlib.rts.internal;

import java.util.List;

/**
 * What a data tunnel joins with: the user's uid (decimal), the tunnel server and its proxies, the
 * channel and its token, and whether the server records it.
 */
public final class TunParams {
    public String uid;
    public List<String> proxy;
    public String address;
    public long channelId;
    public byte[] token;
    public int encryptType;
    public boolean record;
}
