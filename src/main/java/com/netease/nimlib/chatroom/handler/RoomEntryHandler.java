/*
 * Routes sub-room responses by command id to onResponse, with the payload each command carries:
 * the auth key and value wrapped in an Entry, the session payload, or nothing for enter and close.
 */
package com.netease.nimlib.chatroom.handler;

import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.chatroom.response.RoomAuthResponse;
import com.netease.nimlib.chatroom.response.RoomCloseResponse;
import com.netease.nimlib.chatroom.response.RoomSessionResponse;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.util.Entry;

/**
 * 聊天室进入子房间处理Handler
 */
public final class RoomEntryHandler extends RoomResponseHandler {

    @Override
    public final void handle(ResponseData response) {
        // Failures are reported with a null payload before any cast, so a failed response never
        // depends on its concrete class.
        if (!response.isSuccess()) {
            onResponse(response, null);
            return;
        }

        switch (response.getCommandId()) {
            case RoomRequest.SUB_ROOM_ENTER:
                // 进入子房间
                onResponse(response, null);
                break;
            case RoomRequest.SUB_ROOM_AUTH:
                // 进入子房间的鉴权响应
                RoomAuthResponse auth = (RoomAuthResponse) response;
                onResponse(auth, new Entry(auth.key, auth.value));
                break;
            case RoomRequest.SUB_ROOM_SESSION:
                // 进入子房间进行会话创建
                RoomSessionResponse session = (RoomSessionResponse) response;
                onResponse(session, session.payload);
                break;
            case RoomRequest.SUB_ROOM_CLOSE:
                // 退出子房间
                onResponse((RoomCloseResponse) response, null);
                break;
            // An unknown command id gets no case, so that response produces no callback.
            default:

        }
    }
}
