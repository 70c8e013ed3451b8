/*
 * Reads the kick push: an int reason followed by a UTF-8 extension string.
 */
package com.netease.nimlib.chatroom.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * Pushed when this account is put out of the room: the reason code and the kicker's extension.
 */
@ProtocolInfo(serviceId = RoomRequest.SERVICE_ID, commandId = "" + RoomRequest.KICK)
public class RoomKickResponse extends ResponseData {
    public int reason;
    public String extension;

    @Override
    public ProtoReader unpackBody(ProtoReader reader) {
        // On failure reason stays 0 and extension stays null, so a reason of 0 alone does not show
        // that a kick was parsed.
        if (isSuccess()) {
            reason = reader.readInt();
            extension = reader.readString("utf-8");
        }
        return reader;
    }
}
