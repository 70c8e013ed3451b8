/*
 * Packs the answer to an incoming session for the channel that the push named. packRequest writes
 * the channel id first and then the accept flag; both are fixed at construction.
 */
package com.netease.nimlib.rts.protocol.packet.request.impl;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

/**
 * Accepts or rejects an incoming session (service 10, command 3): {@code long channelId | bool accept}.
 * Answered by RtsInviteRespAck; the caller gets RtsAckResponse (command 4), the callee's other
 * clients RtsSyncResponse (command 5).
 */
public final class RtsAnswerRequest extends BaseRequest {
    private final long channelId;
    private final boolean accept;

    public RtsAnswerRequest(long channelId, boolean accept) {
        this.channelId = channelId;
        this.accept = accept;
    }

    @Override
    public final byte getServiceId() {
        return (byte) 10;
    }

    @Override
    public final byte getCommandId() {
        return (byte) 3;
    }

    @Override
    public final ProtoWriter packRequest() {
        return new ProtoWriter().put(channelId).put(accept);
    }
}
