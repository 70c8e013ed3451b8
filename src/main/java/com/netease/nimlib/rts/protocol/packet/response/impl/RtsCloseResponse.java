/*
 * Decodes both the reply to a hang-up and the push that a peer hung up, told apart by command id.
 * Only the push carries a body, so for the reply channelId stays 0 and account stays null.
 */
package com.netease.nimlib.rts.protocol.packet.response.impl;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * Reply to RtsHangUpRequest (command 6, no body), or pushed to the peer that the session was hung up
 * (command 7): {@code long channelId | string account}.
 */
@ProtocolInfo(serviceId = 10, commandId = "6,7")
public class RtsCloseResponse extends ResponseData {
    public long channelId;
    public String account;

    @Override
    public final ProtoReader unpackBody(ProtoReader reader) {
        if (getCommandId() == 7) {
            channelId = reader.readLong();
            account = reader.readString("utf-8");
        }
        return reader;
    }
}
