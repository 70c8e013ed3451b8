/*
 * Decodes the reply to a control command and the push of a peer's command through one class.
 * unpackBody branches on the command id because only the push (9) has a body, so for the reply (8)
 * channelId stays 0 and both strings stay null.
 */
package com.netease.nimlib.rts.protocol.packet.response.impl;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * Reply to RtsControlRequest (command 8, no body), or pushed to the peer (command 9):
 * {@code long channelId | string account | string commandInfo}.
 */
@ProtocolInfo(serviceId = 10, commandId = "8,9")
public class RtsControlResponse extends ResponseData {
    public long channelId;
    public String account;
    public String commandInfo;

    @Override
    public final ProtoReader unpackBody(ProtoReader reader) {
        if (getCommandId() == 9) {
            channelId = reader.readLong();
            account = reader.readString("utf-8");
            commandInfo = reader.readString("utf-8");
        }
        return reader;
    }
}
