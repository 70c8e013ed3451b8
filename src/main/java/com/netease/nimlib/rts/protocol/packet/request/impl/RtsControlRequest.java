/*
 * Packs a control command for a session's channel: the channel id, then the command text, both
 * fixed at construction.
 */
package com.netease.nimlib.rts.protocol.packet.request.impl;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

/**
 * Sends a control command to the peer (service 10, command 8): {@code long channelId | string info}.
 * Answered by RtsControlResponse; the peer gets command 9.
 */
public final class RtsControlRequest extends BaseRequest {
    private final long channelId;
    private final String commandInfo;

    public RtsControlRequest(long channelId, String commandInfo) {
        this.channelId = channelId;
        this.commandInfo = commandInfo;
    }

    @Override
    public final byte getServiceId() {
        return (byte) 10;
    }

    @Override
    public final byte getCommandId() {
        return (byte) 8;
    }

    @Override
    public final ProtoWriter packRequest() {
        // The puts run in wire order, channel id first and the text after it, sent as given.
        return new ProtoWriter().put(channelId).put(commandInfo);
    }
}
