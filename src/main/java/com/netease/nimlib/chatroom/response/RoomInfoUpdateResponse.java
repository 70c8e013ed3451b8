/*
 * Reads the room's property map returned for ROOM_INFO, whether the request carried changes or an
 * empty map to read.
 */
package com.netease.nimlib.chatroom.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * The room as it is after a read or an update of its info; on success the body is its property map.
 */
@ProtocolInfo(serviceId = RoomRequest.SERVICE_ID, commandId = "" + RoomRequest.ROOM_INFO)
public class RoomInfoUpdateResponse extends ResponseData {
    public ProtoMessageBuilder roomInfo = new ProtoMessageBuilder();

    @Override
    public ProtoReader unpackBody(ProtoReader reader) {
        // On failure nothing is read and roomInfo stays the empty map it was created as.
        if (isSuccess()) {
            reader.read(roomInfo);
        }
        return reader;
    }
}
