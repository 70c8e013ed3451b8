/*
 * Decodes the callee's answer to a call in wire order: chat id, callee account as UTF-8, chat type
 * byte, then the agreed flag. Every field is read without a success check, so the body must always
 * be present.
 */
package com.netease.nimlib.avchat.call.response.model;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * Pushed to the caller when a callee answers: long chatId, string account (the callee), byte
 * chatType, bool agreed.
 */
@ProtocolInfo(serviceId = 9, commandId = "5")
public class CalleeAckResponse extends ResponseData {
    public long chatId;
    public String account;
    public byte chatType;
    public boolean agreed;

    @Override
    public final ProtoReader unpackBody(ProtoReader reader) {
        // The read order must match the packet; reading one field out of place shifts every later
        // field.
        chatId = reader.readLong();
        account = reader.readString("utf-8");
        chatType = reader.readByte();
        agreed = reader.readBool();
        return reader;
    }
}
