/*
 * Declares the chat-room operations as futures whose callbacks receive each result. Sub-room calls
 * follow an order: enterSubRoom first, then fetchSubRoomAuth or createSubRoomSession, which both
 * need an entered sub-room, and exitSubRoom last. The two update calls take a model whose null
 * fields are left as they are. To page through history, pass 0 first, then the time of the oldest
 * message received; with limit 20, each call returns up to 20 older messages.
 */
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.util.Entry;

import java.util.List;

/**
 * Chat rooms, each on a link of its own to a chat-room server whose address the IM server gives
 * (so the account must be logged in). A room once entered comes back by itself after its link
 * drops; its status goes to ChatRoomServiceObserver.observeOnlineStatus.
 */
public interface ChatRoomService {
    /**
     * Enters the room; fails with the server's code, or 408 when no answer comes in time.
     */
    AbortableFuture<EnterChatRoomResultData> enterChatRoom(EnterChatRoomData data);

    /**
     * Leaves the room and closes its link.
     */
    void exitChatRoom(String roomId);

    /**
     * Sends a message made by ChatRoomMessageBuilder. Its status becomes success or fail with the
     * server's ack, which also fills in the sender.
     */
    InvocationFuture<Void> sendMessage(IMMessage message);

    /**
     * The room's messages older than startTime (0 for the newest), newest first, at most limit.
     */
    InvocationFuture<List<IMMessage>> pullMessageHistory(String roomId, long startTime, int limit);

    /**
     * The online members that entered before time (0 for the latest), latest first, at most limit.
     */
    InvocationFuture<List<ChatRoomMember>> fetchRoomMembers(String roomId, long time, int limit);

    /**
     * The members of the room among the accounts.
     */
    InvocationFuture<List<ChatRoomMember>> fetchRoomMembersByIds(String roomId, List<String> accounts);

    /**
     * Changes this account's nick, avatar and extension in the member's room (those not null).
     */
    InvocationFuture<ChatRoomMember> updateMyRoomRole(ChatRoomMember member);

    /**
     * Gets the room's current info from the server, the same model that updateRoomInfo takes and
     * returns.
     */
    InvocationFuture<ChatRoomInfo> fetchRoomInfo(String roomId);

    /**
     * Changes the room's name, announcement, broadcast url and extension (those not null); only
     * its creator and admins may.
     */
    InvocationFuture<ChatRoomInfo> updateRoomInfo(ChatRoomInfo info);

    /**
     * Enters a sub-room of roomId; its auth and sessions can be fetched only after this succeeds.
     */
    InvocationFuture<Void> enterSubRoom(String roomId, String subRoomId);

    /**
     * The auth of an entered sub-room: its id and this account's token there.
     */
    InvocationFuture<Entry<String, String>> fetchSubRoomAuth(String roomId, String subRoomId);

    /**
     * Opens a session in an entered sub-room; the result is its id.
     */
    InvocationFuture<String> createSubRoomSession(String roomId, String subRoomId);

    /**
     * Leaves a sub-room entered with enterSubRoom, given the same two ids.
     */
    InvocationFuture<Void> exitSubRoom(String roomId, String subRoomId);
}
