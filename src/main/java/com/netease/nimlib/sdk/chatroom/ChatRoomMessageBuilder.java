/*
 * Builds chat-room messages stamped with a fresh random UUID and the local time at creation, with
 * the room id used as the session id.
 */
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.UUID;

/**
 * Makes the messages to send to a chat room.
 */
public final class ChatRoomMessageBuilder {
    private ChatRoomMessageBuilder() {
    }

    public static IMMessage createChatRoomTextMessage(String roomId, String text) {
        ChatRoomMessage message = new ChatRoomMessage();
        message.setUuid(UUID.randomUUID().toString());
        message.setSessionId(roomId);
        message.setMsgType(MsgTypeEnum.text);
        message.setContent(text);
        // Set from the device clock when the message is built, not when it is sent.
        message.time = System.currentTimeMillis();
        return message;
    }
}
