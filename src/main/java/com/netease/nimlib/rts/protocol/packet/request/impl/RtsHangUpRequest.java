/*
 * Packs the hang-up of a channel, which consists only of its id. RtsResponseHandler sends one
 * itself for a channel created by a start that the caller had aborted.
 */
package com.netease.nimlib.rts.protocol.packet.request.impl;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

/**
 * Ends a session (service 10, command 6): {@code long channelId}. Answered by RtsCloseResponse; the
 * peer gets command 7.
 */
public final class RtsHangUpRequest extends BaseRequest {
    private final long channelId;

    public RtsHangUpRequest(long channelId) {
        this.channelId = channelId;
    }

    @Override
    public final byte getServiceId() {
        return (byte) 10;
    }

    @Override
    public final byte getCommandId() {
        return (byte) 6;
    }

    @Override
    public final ProtoWriter packRequest() {
        return new ProtoWriter().put(channelId);
    }
}
