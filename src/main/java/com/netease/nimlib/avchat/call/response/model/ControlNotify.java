/*
 * Decodes a pushed control command in wire order: the chat id, the sender's account as UTF-8, then
 * one command byte. There is no success check, so the body must always be present.
 */
package com.netease.nimlib.avchat.call.response.model;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * Pushed to the other side of a control command: long chatId, string account (the sender), byte
 * command.
 */
@ProtocolInfo(serviceId = 9, commandId = "9")
public class ControlNotify extends ResponseData {
    public long chatId;
    public String account;
    public byte command;

    @Override
    public final ProtoReader unpackBody(ProtoReader reader) {
        chatId = reader.readLong();
        account = reader.readString("utf-8");
        command = reader.readByte();
        return reader;
    }
}
