/*
 * Decodes the server's push telling the caller how a callee answered: unpackBody reads the channel
 * id, the callee's account and the answer in that wire order into public fields that the handler
 * then reads.
 */
package com.netease.nimlib.rts.protocol.packet.response.impl;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * Pushed to the caller when the callee answers: {@code long channelId | string callee | bool agree}.
 */
@ProtocolInfo(serviceId = 10, commandId = "4")
public class RtsAckResponse extends ResponseData {
    public long channelId;
    public String account;
    public boolean agree;

    @Override
    public final ProtoReader unpackBody(ProtoReader reader) {
        channelId = reader.readLong();
        account = reader.readString("utf-8");
        agree = reader.readBool();
        return reader;
    }
}
