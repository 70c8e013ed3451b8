/*
 * Parses the enter reply. Both maps start out empty and are filled only on a success, so a failed
 * enter leaves them empty, never null.
 */
package com.netease.nimlib.chatroom.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * The reply to entering a room: on success the room's property map, then this account's member.
 */
@ProtocolInfo(serviceId = RoomRequest.SERVICE_ID, commandId = "" + RoomRequest.ENTER)
public class EnterRoomResponse extends ResponseData {
    public ProtoMessageBuilder roomInfo = new ProtoMessageBuilder();
    public ProtoMessageBuilder member = new ProtoMessageBuilder();

    @Override
    public ProtoReader unpackBody(ProtoReader reader) {
        // The read order, room first and member second, must match the server's write order,
        // because the reader is positional.
        if (isSuccess()) {
            reader.read(roomInfo);
            reader.read(member);
        }
        return reader;
    }
}
