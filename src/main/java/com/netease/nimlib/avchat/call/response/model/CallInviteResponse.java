/*
 * Decodes the reply body for service 9, command 1. On success unpackBody reads the fields in a
 * fixed wire order, with strings decoded as UTF-8 and the map read through a ProtoMapReader. On a
 * failed reply nothing is read, and the fields keep their defaults of 0 and null. It returns the
 * same reader it was given.
 */
package com.netease.nimlib.avchat.call.response.model;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.core.protocol.property.ProtoMapReader;
import com.netease.nimlib.protocol.response.ResponseData;

import java.util.List;
import java.util.Map;

/**
 * Reply to the invite. On success: long chatId, long timetag, long uid (the caller's media uid),
 * string channelConfig, string callConfig, map accountUidMap, string serverInfo, list of the
 * callees still being called (strings).
 */
@ProtocolInfo(serviceId = 9, commandId = "1")
public class CallInviteResponse extends ResponseData {
    public long chatId;
    public long timetag;
    public long uid;
    public String channelConfig;
    public String callConfig;
    public Map<String, Long> accountUidMap;
    public String serverInfo;
    public List<String> uids;

    @Override
    public final ProtoReader unpackBody(ProtoReader reader) {
        // Only a success reply is parsed; on failure the reader comes back in the position it
        // arrived in.
        if (isSuccess()) {
            // These reads must follow the field order on the wire exactly, because reading any one
            // field out of place shifts every field after it.
            chatId = reader.readLong();
            timetag = reader.readLong();
            uid = reader.readLong();
            channelConfig = reader.readString("utf-8");
            callConfig = reader.readString("utf-8");
            ProtoMapReader map = new ProtoMapReader();
            reader.read(map);
            // Takes the map the reader filled, which maps each account to its media uid.
            accountUidMap = map.map;
            serverInfo = reader.readString("utf-8");
            uids = ProtoUtil.readStringList(reader);
        }
        return reader;
    }
}
