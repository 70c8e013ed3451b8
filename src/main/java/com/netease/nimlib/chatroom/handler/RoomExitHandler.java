/*
 * Handles the server's reply to leaving a room. The room is closed first, and only then is the
 * caller told, with no payload.
 */
package com.netease.nimlib.chatroom.handler;

import com.netease.nimlib.chatroom.ChatRoomCore;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * 聊天室退出响应: whatever the code, the room is closed.
 */
public final class RoomExitHandler extends RoomResponseHandler {

    @Override
    public final void handle(ResponseData response) {
        ChatRoomCore.Holder.INSTANCE.closeRoom(response.request.roomId, false);
        onResponse(response, null);
    }
}
