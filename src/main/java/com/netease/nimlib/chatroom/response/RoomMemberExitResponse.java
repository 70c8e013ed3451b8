package com.netease.nimlib.chatroom.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * A chat room's notice that a member left; it has no body.
 */
@ProtocolInfo(serviceId = RoomRequest.SERVICE_ID, commandId = "" + RoomRequest.MEMBER_EXIT)
public class RoomMemberExitResponse extends ResponseData {
}
