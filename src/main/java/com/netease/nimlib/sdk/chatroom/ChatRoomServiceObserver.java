/*
 * Each method registers the observer when register is true and removes it when false, for incoming
 * messages, link status and kick-outs from rooms.
 */
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomKickOutEvent;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomStatusChangeData;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

/**
 * The events of the chat rooms.
 */
public interface ChatRoomServiceObserver {
    /**
     * Messages that came to the rooms, a batch at most every 300 ms.
     */
    void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register);

    /**
     * Receives each room's link status changes, including those when a dropped link comes back by
     * itself.
     */
    void observeOnlineStatus(Observer<ChatRoomStatusChangeData> observer, boolean register);

    void observeKickOutEvent(Observer<ChatRoomKickOutEvent> observer, boolean register);
}
