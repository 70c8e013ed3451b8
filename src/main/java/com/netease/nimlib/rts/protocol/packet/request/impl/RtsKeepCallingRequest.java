/*
 * Packs a repeat call to callees on an existing channel: the channel id, then the account list as
 * written by ProtoUtil.writeList.
 */
package com.netease.nimlib.rts.protocol.packet.request.impl;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

import java.util.List;

/**
 * Calls again the callees not reached yet (service 10, command 10):
 * {@code long channelId | list account}. Answered by RtsKeepCallingResponse with those still not reached.
 */
public final class RtsKeepCallingRequest extends BaseRequest {
    private final long channelId;
    /**
     * The list is kept as given, not copied, so changing it before packRequest runs changes what
     * is sent.
     */
    private final List<String> accounts;

    public RtsKeepCallingRequest(long channelId, List<String> accounts) {
        this.channelId = channelId;
        this.accounts = accounts;
    }

    @Override
    public final byte getServiceId() {
        return (byte) 10;
    }

    @Override
    public final byte getCommandId() {
        return (byte) 10;
    }

    @Override
    public final ProtoWriter packRequest() {
        ProtoWriter os = new ProtoWriter().put(channelId);
        ProtoUtil.writeList(os, accounts);
        return os;
    }
}
