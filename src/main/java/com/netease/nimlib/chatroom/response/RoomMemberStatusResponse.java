package com.netease.nimlib.chatroom.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * A chat room's notice of a member's online status; it has no body.
 */
@ProtocolInfo(serviceId = RoomRequest.SERVICE_ID, commandId = "" + RoomRequest.MEMBER_STATUS)
public class RoomMemberStatusResponse extends ResponseData {
}
