/*
 * Reads a pushed room message into a property map of the same type that
 * MessageConverter.toIMMessage takes.
 */
package com.netease.nimlib.chatroom.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * A message pushed to the room's members; on success the body is its property map.
 */
@ProtocolInfo(serviceId = RoomRequest.SERVICE_ID, commandId = "" + RoomRequest.INBOUND_MESSAGE)
public class RoomInboundMessageResponse extends ResponseData {
    public ProtoMessageBuilder message = new ProtoMessageBuilder();

    @Override
    public ProtoReader unpackBody(ProtoReader reader) {
        // On failure nothing is read and the map stays empty rather than null.
        if (isSuccess()) {
            reader.read(message);
        }
        return reader;
    }
}
