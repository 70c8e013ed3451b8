package com.netease.nimlib.chatroom.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * A chat room's notice of the room; it has no body.
 */
@ProtocolInfo(serviceId = RoomRequest.SERVICE_ID, commandId = "" + RoomRequest.NOTIFY)
public class RoomNotifyResponse extends ResponseData {
}
