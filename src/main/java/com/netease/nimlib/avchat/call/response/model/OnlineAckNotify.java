/*
 * Decodes the push that tells the callee's other clients that one of them answered. It reads the
 * chat id, chat type, timetag, the answering client's type as an int, and the agreed flag, in that
 * order and with no success check.
 */
package com.netease.nimlib.avchat.call.response.model;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * Pushed to the callee's other clients when one of them answers: long chatId, byte chatType, long
 * timetag, int clientType (of the client that answered), bool agreed.
 */
@ProtocolInfo(serviceId = 9, commandId = "12")
public class OnlineAckNotify extends ResponseData {
    public long chatId;
    public byte chatType;
    public long timetag;
    public int clientType;
    public boolean agreed;

    @Override
    public final ProtoReader unpackBody(ProtoReader reader) {
        chatId = reader.readLong();
        chatType = reader.readByte();
        timetag = reader.readLong();
        clientType = reader.readInt();
        agreed = reader.readBool();
        return reader;
    }
}
