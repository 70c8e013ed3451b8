/*
 * Reads a successful join-room reply: two longs, a map of account to uid filled through
 * ProtoMapReader, then the channel config and server info as UTF-8 strings. A failed reply reads
 * nothing and leaves every field at its default, so accountUidMap is null rather than empty and
 * both strings are null.
 */
package com.netease.nimlib.avchat.call.response.model;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.property.ProtoMapReader;
import com.netease.nimlib.protocol.response.ResponseData;

import java.util.Map;

/**
 * Reply to join room. On success: long chatId, long timetag, map accountUidMap (the members so far,
 * the joiner included), string channelConfig, string serverInfo. 404 when the room is missing.
 */
@ProtocolInfo(serviceId = 9, commandId = "14")
public class JoinChannelResponse extends ResponseData {
    public long chatId;
    public long timetag;
    public Map<String, Long> accountUidMap;
    public String channelConfig;
    public String serverInfo;

    @Override
    public final ProtoReader unpackBody(ProtoReader reader) {
        if (isSuccess()) {
            chatId = reader.readLong();
            timetag = reader.readLong();
            // The map reader is filled in place by reader.read, and only its map field is kept.
            ProtoMapReader map = new ProtoMapReader();
            reader.read(map);
            accountUidMap = map.map;
            channelConfig = reader.readString("utf-8");
            serverInfo = reader.readString("utf-8");
        }
        return reader;
    }
}
