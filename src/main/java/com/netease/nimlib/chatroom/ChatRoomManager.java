/*
 * Holds the per-room concurrent maps that ChatRoomCore reads and changes from several threads.
 * getStatus and getReconnector give other code read access, and getMessageBatcher creates a room's
 * batcher on first use. closeRoom in ChatRoomCore clears links, enter flags, closing marks and
 * batchers, but not statuses.
 */
package com.netease.nimlib.chatroom;

import com.netease.nimlib.sdk.StatusCode;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of the chat rooms, by room id: their links (which also reconnect them), online
 * statuses, enter flags (true while the first enter is on its way), the rooms being closed, and
 * the message batchers.
 */
public final class ChatRoomManager {
    public final Map<String, Boolean> enterFlags = new ConcurrentHashMap<>();
    final Map<String, RoomLink> links = new ConcurrentHashMap<>();
    final Set<String> closing = ConcurrentHashMap.newKeySet();
    final Map<String, RoomMessageBatcher> batchers = new ConcurrentHashMap<>();
    private final Map<String, StatusCode> statuses = new ConcurrentHashMap<>();

    private ChatRoomManager() {
    }

    /**
     * The room's last status, or null for a room never entered.
     */
    public StatusCode getStatus(String roomId) {
        return statuses.get(roomId);
    }

    void setStatus(String roomId, StatusCode status) {
        statuses.put(roomId, status);
    }

    /**
     * The room is in: its next drop starts reconnecting from the shortest delay.
     */
    public void onEnterSuccess(String roomId) {
        RoomLink link = links.get(roomId);
        if (link != null) {
            link.attempts = 0;
        }
    }

    public boolean isClosing(String roomId) {
        return closing.contains(roomId);
    }

    /**
     * The room's link, which reconnects it; null for a closed room.
     */
    public RoomLink getReconnector(String roomId) {
        return links.get(roomId);
    }

    public RoomMessageBatcher getMessageBatcher(String roomId) {
        // Lazy creation without a lock. If two threads race, putIfAbsent keeps the first batcher
        // and the other new one is discarded, so every caller gets the same instance.
        RoomMessageBatcher batcher = batchers.get(roomId);
        if (batcher == null) {
            batcher = new RoomMessageBatcher(roomId);
            RoomMessageBatcher old = batchers.putIfAbsent(roomId, batcher);
            if (old != null) {
                batcher = old;
            }
        }
        return batcher;
    }

    /**
     * The singleton is built when Holder is first used, and the private constructor allows no
     * other instance.
     */
    public static final class Holder {
        public static final ChatRoomManager INSTANCE = new ChatRoomManager();
    }
}
