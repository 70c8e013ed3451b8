/*
 * Reads a sub-room's auth reply as two UTF-8 strings in order, key then value.
 */
package com.netease.nimlib.chatroom.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * The auth of a sub-room: on success its key and value.
 */
@ProtocolInfo(serviceId = RoomRequest.SERVICE_ID, commandId = "" + RoomRequest.SUB_ROOM_AUTH)
public class RoomAuthResponse extends ResponseData {
    public String key;
    public String value;

    @Override
    public ProtoReader unpackBody(ProtoReader reader) {
        // On failure nothing is read and both fields stay null.
        if (isSuccess()) {
            key = reader.readString("utf-8");
            value = reader.readString("utf-8");
        }
        return reader;
    }
}
