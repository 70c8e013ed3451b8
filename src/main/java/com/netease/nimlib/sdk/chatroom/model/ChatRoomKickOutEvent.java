package com.netease.nimlib.sdk.chatroom.model;

import java.io.Serializable;

/**
 * This account was put out of a chat room: the room, the server's reason code and the extension
 * the kicker gave (or null).
 */
public class ChatRoomKickOutEvent implements Serializable {
    private final String roomId;
    private final int reason;
    private final String extension;

    public ChatRoomKickOutEvent(String roomId, int reason, String extension) {
        this.roomId = roomId;
        this.reason = reason;
        this.extension = extension;
    }

    public String getRoomId() {
        return roomId;
    }

    public int getReason() {
        return reason;
    }

    public String getExtension() {
        return extension;
    }
}
