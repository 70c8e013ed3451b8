/*
 * Decodes a hang-up push in wire order: chat id, the account that hung up, then the timetag. All
 * three are read without a success check.
 */
package com.netease.nimlib.avchat.call.response.model;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * Pushed to the other side when one side hangs up: long chatId, string account (who hung up),
 * long timetag (when, in ms).
 */
@ProtocolInfo(serviceId = 9, commandId = "7")
public class HangUpNotify extends ResponseData {
    public long chatId;
    public String account;
    public long timetag;

    @Override
    public final ProtoReader unpackBody(ProtoReader reader) {
        chatId = reader.readLong();
        account = reader.readString("utf-8");
        // Kept as the raw long from the packet, with no unit conversion here.
        timetag = reader.readLong();
        return reader;
    }
}
