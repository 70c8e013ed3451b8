/*
 * Reads the send ack into a property map. It carries keys 20, 21 and 22, which toProperties never
 * sends, plus the server's time under 5.
 */
package com.netease.nimlib.chatroom.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * The server's ack of a sent message; on success the body is its property map.
 */
@ProtocolInfo(serviceId = RoomRequest.SERVICE_ID, commandId = "" + RoomRequest.SEND_MESSAGE)
public class RoomMessageAckResponse extends ResponseData {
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
