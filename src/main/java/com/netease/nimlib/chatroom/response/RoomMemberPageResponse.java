/*
 * Reads a page of online members through ProtoListResponse, which fills items, and exposes that
 * list as members.
 */
package com.netease.nimlib.chatroom.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.biz.response.common.ProtoListResponse;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;

import java.util.List;

/**
 * A page of the room's online members.
 */
@ProtocolInfo(serviceId = RoomRequest.SERVICE_ID, commandId = "" + RoomRequest.MEMBER_PAGE)
public class RoomMemberPageResponse extends ProtoListResponse {
    public List<ProtoMessageBuilder> members;

    @Override
    public ProtoReader unpackBody(ProtoReader reader) {
        super.unpackBody(reader);
        // members refers to the same list object as items, not a copy.
        members = items;
        return reader;
    }
}
