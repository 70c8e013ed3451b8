/*
 * Parses the address reply into a list of strings, read by ProtoUtil.readStringList.
 */
package com.netease.nimlib.chatroom.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.protocol.response.ResponseData;

import java.util.List;

/**
 * The IM server's answer to where a room is: on success the "host:port" addresses of its
 * chat-room servers.
 */
@ProtocolInfo(serviceId = RoomRequest.SERVICE_ID, commandId = "" + RoomRequest.ADDRESS)
public class RoomAddressResponse extends ResponseData {
    /**
     * Stays null when the code is not a success, so callers must check the code or null before
     * using it.
     */
    public List<String> addresses;

    @Override
    public ProtoReader unpackBody(ProtoReader reader) {
        if (isSuccess()) {
            addresses = ProtoUtil.readStringList(reader);
        }
        return reader;
    }
}
