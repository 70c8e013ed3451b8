/*
 * Handles the server's answer to a chat room enter request, but only while the room's status is
 * LOGINING. On success it clears the room's enter flag, marks the room as entered, and converts
 * the returned room info and member. It then publishes the enter result, and a status mapped from
 * the response code, through RoomEnterNotifier. On failure the next step depends on the room: a
 * room already closing is closed, a room where RoomEnterNotifier.shouldReconnect agrees keeps its
 * reconnector trying, and any other room has auto reconnect cancelled.
 */
package com.netease.nimlib.chatroom.handler;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.chatroom.ChatRoomConverter;
import com.netease.nimlib.chatroom.ChatRoomCore;
import com.netease.nimlib.chatroom.ChatRoomManager;
import com.netease.nimlib.chatroom.RoomEnterNotifier;
import com.netease.nimlib.chatroom.response.EnterRoomResponse;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;

/**
 * 进入聊天室响应处理Handler
 */
public final class EnterRoomResponseHandler extends ResponseHandler {

    @Override
    public final void handle(ResponseData response) {
        EnterRoomResponse enterRoomResponse = (EnterRoomResponse) response;
        String roomId = enterRoomResponse.request.roomId;
        Logger.i("room_core", "on enter chat room response, room id=" + roomId + ", code=" + enterRoomResponse.getResponseCode());
        RoomEnterNotifier notifier = ChatRoomCore.Holder.INSTANCE.enterNotifier;
        StatusCode status = ChatRoomManager.Holder.INSTANCE.getStatus(roomId);
        // 仅处理正在登录中的聊天室
        if (status != null && status == StatusCode.LOGINING) {
            // This runs before the result is published, whether the enter succeeded or failed.
            notifier.onEnterResponse(roomId);
            ChatRoomInfo info = null;
            ChatRoomMember member = null;
            if (enterRoomResponse.isSuccess()) {
                ChatRoomManager.Holder.INSTANCE.enterFlags.put(roomId, false);
                ChatRoomManager.Holder.INSTANCE.onEnterSuccess(roomId);
                info = ChatRoomConverter.toChatRoomInfo(enterRoomResponse.roomInfo);
                member = ChatRoomConverter.toChatRoomMember(enterRoomResponse.member);
                // The converted member is given the room id from the request, so it carries that
                // id whatever the server data held.
                member.setRoomId(roomId);
            }
            // On failure, info and member stay null, so listeners get the response code and mapped
            // status with no room data.
            StatusCode newStatus = StatusCode.statusOfResCode(enterRoomResponse.getResponseCode());
            RoomEnterNotifier.notifyEnterResult(roomId, enterRoomResponse.getResponseCode(), newStatus, info, member);
            RoomEnterNotifier.notifyStatus(roomId, newStatus);
            if (!enterRoomResponse.isSuccess()) {
                // A room that is already closing is closed here, and the return skips the
                // reconnect decision entirely.
                if (ChatRoomManager.Holder.INSTANCE.isClosing(roomId)) {
                    ChatRoomCore.Holder.INSTANCE.closeRoom(roomId, false);
                    return;
                }
                if (RoomEnterNotifier.shouldReconnect(roomId, enterRoomResponse.getResponseCode())) {
                    Logger.i("room_core", "chat room reconnect & enter failed, continue reconnect");
                    if (!ChatRoomManager.Holder.INSTANCE.getReconnector(roomId).reconnect()) {
                        Logger.i("room_core", "chat room reconnect failed, room id=" + roomId);
                    }
                } else {
                    ChatRoomManager.Holder.INSTANCE.getReconnector(roomId).cancel();
                    Logger.i("room_core", "cancel room auto reconnect as responseCode=" + enterRoomResponse.getResponseCode()
                            + ", room id=" + roomId);
                }
            }
        }
    }
}
