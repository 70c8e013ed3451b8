package com.netease.nimlib.chatroom.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * The reply to entering a sub-room; it has no body.
 */
@ProtocolInfo(serviceId = RoomRequest.SERVICE_ID, commandId = "" + RoomRequest.SUB_ROOM_ENTER)
public class RoomEntryStatusResponse extends ResponseData {
}
