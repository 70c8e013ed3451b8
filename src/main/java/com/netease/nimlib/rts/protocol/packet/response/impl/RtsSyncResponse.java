/*
 * Decodes the push saying another client of the callee's account answered a session: unpackBody
 * reads the channel id, the client type and the answer in that fixed order, one value per field.
 */
package com.netease.nimlib.rts.protocol.packet.response.impl;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * Pushed to the callee's other clients when one of them answers:
 * {@code long channelId | int clientType | bool agree}.
 */
@ProtocolInfo(serviceId = 10, commandId = "5")
public class RtsSyncResponse extends ResponseData {
    public long channelId;
    public int clientType;
    public boolean agree;

    @Override
    public final ProtoReader unpackBody(ProtoReader reader) {
        channelId = reader.readLong();
        clientType = reader.readInt();
        agree = reader.readBool();
        return reader;
    }
}
