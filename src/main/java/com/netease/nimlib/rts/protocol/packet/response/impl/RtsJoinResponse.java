/*
 * Decodes the incoming-session push by first reading its two leading strings, which come before
 * the channel on the wire. It then lets the inherited parser build the ChatInfo. The strings are
 * stored afterward because info only exists once super.unpackBody has run.
 */
package com.netease.nimlib.rts.protocol.packet.response.impl;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;

/**
 * Pushed to the callee's clients for an incoming session:
 * {@code string sessionId | string caller | channel as in RtsCreateResponse}, uid being the callee's.
 */
@ProtocolInfo(serviceId = 10, commandId = "2")
public class RtsJoinResponse extends RtsCreateResponse {
    @Override
    public final ProtoReader unpackBody(ProtoReader reader) {
        String sessionId = reader.readString("utf-8");
        String account = reader.readString("utf-8");
        super.unpackBody(reader);
        info.sessionId = sessionId;
        info.account = account;
        return reader;
    }
}
