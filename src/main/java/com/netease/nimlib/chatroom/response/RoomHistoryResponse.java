/*
 * Reads a history page through ProtoListResponse, which fills items, and exposes that list as
 * messages.
 */
package com.netease.nimlib.chatroom.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.biz.response.common.ProtoListResponse;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;

import java.util.List;

/**
 * A page of the room's message history.
 */
@ProtocolInfo(serviceId = RoomRequest.SERVICE_ID, commandId = "" + RoomRequest.HISTORY)
public class RoomHistoryResponse extends ProtoListResponse {
    public List<ProtoMessageBuilder> messages;

    @Override
    public ProtoReader unpackBody(ProtoReader reader) {
        super.unpackBody(reader);
        // messages and items are the same list object, so a change made through one shows in the
        // other.
        messages = items;
        return reader;
    }
}
