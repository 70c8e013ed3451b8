/*
 * Reads a sub-room session reply: one UTF-8 string, the session id, held in payload.
 */
package com.netease.nimlib.chatroom.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * A session opened in a sub-room: on success its id.
 */
@ProtocolInfo(serviceId = RoomRequest.SERVICE_ID, commandId = "" + RoomRequest.SUB_ROOM_SESSION)
public class RoomSessionResponse extends ResponseData {
    public String payload;

    @Override
    public ProtoReader unpackBody(ProtoReader reader) {
        // On failure payload stays null.
        if (isSuccess()) {
            payload = reader.readString("utf-8");
        }
        return reader;
    }
}
