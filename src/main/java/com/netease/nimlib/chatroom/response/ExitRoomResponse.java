package com.netease.nimlib.chatroom.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * The reply to leaving a room; it has no body.
 */
@ProtocolInfo(serviceId = RoomRequest.SERVICE_ID, commandId = "" + RoomRequest.EXIT)
public class ExitRoomResponse extends ResponseData {
}
