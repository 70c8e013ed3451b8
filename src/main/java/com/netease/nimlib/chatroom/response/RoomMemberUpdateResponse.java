/*
 * Reads this account's member map as the server returns it after a MEMBER_UPDATE request.
 */
package com.netease.nimlib.chatroom.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * This account's member after an update; on success the body is its property map.
 */
@ProtocolInfo(serviceId = RoomRequest.SERVICE_ID, commandId = "" + RoomRequest.MEMBER_UPDATE)
public class RoomMemberUpdateResponse extends ResponseData {
    public ProtoMessageBuilder member = new ProtoMessageBuilder();

    @Override
    public ProtoReader unpackBody(ProtoReader reader) {
        // On failure nothing is read and member stays the empty map it was created as.
        if (isSuccess()) {
            reader.read(member);
        }
        return reader;
    }
}
