/*
 * Extends the IM message with the sender's nickname, which MessageConverter fills from key 22 and
 * MessagePersister stores.
 */
package com.netease.nimlib.chatroom.model;

import com.netease.nimlib.message.IMMessageImpl;

/**
 * A chat-room message: its session id is the room's id; serverId and fromNick come from the
 * server.
 */
public class ChatRoomMessage extends IMMessageImpl {
    public String fromNick;

    public String getFromNick() {
        return fromNick;
    }
}
