/*
 * Turns ChatRoomService calls into RoomRequests and sends them through ChatRoomCore.send. Each
 * request carries an invocation built from the current task, and every method returns null, so
 * results travel back only through that invocation. Enter and exit instead use ChatRoomCore's own
 * flow, which works from the room's link state.
 */
package com.netease.nimlib.chatroom;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.msg.request.RequestPriority;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.util.Entry;
import com.netease.nimlib.service.BaseMsgService;
import com.netease.nimlib.session.task.RequestTask;
import com.netease.nimlib.task.MsgTask;

import java.util.List;

/**
 * Serves ChatRoomService: each call sends its request on the room's link, and the chat-room
 * handlers complete the call with the reply.
 */
public class ChatRoomServiceImpl extends BaseMsgService implements ChatRoomService {
    /**
     * The timeout in ms given to the MsgTask of each sent message.
     */
    private static final long SEND_TIMEOUT = 30000L;

    @Override
    public AbortableFuture<EnterChatRoomResultData> enterChatRoom(EnterChatRoomData data) {
        // The caller's task is handed to ChatRoomCore.enter, which parks it in the enter notifier.
        ChatRoomCore.Holder.INSTANCE.enter(data, getMsgTask());
        return null;
    }

    @Override
    public void exitChatRoom(String roomId) {
        ChatRoomCore.Holder.INSTANCE.exit(roomId);
    }

    @Override
    public InvocationFuture<Void> sendMessage(IMMessage message) {
        // Requires a chat-room message; any other IMMessage throws ClassCastException here.
        ChatRoomMessage roomMessage = (ChatRoomMessage) message;
        // Status and sender are set on the message object itself, and its session id names the
        // room.
        roomMessage.setStatus(MsgStatusEnum.sending);
        roomMessage.setFromAccount(NimClient.getAccount());
        RoomRequest request = new RoomRequest(message.getSessionId(), RoomRequest.SEND_MESSAGE,
                new ProtoWriter().put(MessageConverter.toProperties(message)));
        // Unlike the other calls, which attach the task directly, this wraps the message and the
        // caller's task with the 30 s timeout as the invocation.
        request.invocation = new MsgTask(roomMessage, getMsgTask(), SEND_TIMEOUT);
        ChatRoomCore.Holder.INSTANCE.send(new RequestTask(request, RequestPriority.NORMAL));
        return null;
    }

    @Override
    public InvocationFuture<List<IMMessage>> pullMessageHistory(String roomId, long startTime, int limit) {
        // The body is the start time followed by the limit, in that order.
        send(roomId, RoomRequest.HISTORY, new ProtoWriter().put(startTime).put(limit));
        return null;
    }

    @Override
    public InvocationFuture<List<ChatRoomMember>> fetchRoomMembers(String roomId, long time, int limit) {
        send(roomId, RoomRequest.MEMBER_PAGE, new ProtoWriter().put(time).put(limit));
        return null;
    }

    @Override
    public InvocationFuture<List<ChatRoomMember>> fetchRoomMembersByIds(String roomId, List<String> accounts) {
        // The accounts are written with ProtoUtil.writeList, the same list writer that
        // SyncAckRequest uses.
        ProtoWriter body = new ProtoWriter();
        ProtoUtil.writeList(body, accounts);
        send(roomId, RoomRequest.MEMBER_LIST, body);
        return null;
    }

    @Override
    public InvocationFuture<ChatRoomMember> updateMyRoomRole(ChatRoomMember member) {
        // Only nick, avatar and the serialized extension are sent, under keys 5, 6 and 7. Other
        // member fields are left out.
        send(member.getRoomId(), RoomRequest.MEMBER_UPDATE, new ProtoWriter().put(new ProtoMessageBuilder()
                .put(5, member.getNick())
                .put(6, member.getAvatar())
                .put(7, com.netease.nimlib.message.MessageConverter.serializeExtension(member.getExtension()))));
        return null;
    }

    @Override
    public InvocationFuture<ChatRoomInfo> fetchRoomInfo(String roomId) {
        // Sends an empty property map under ROOM_INFO, the same command that updateRoomInfo sends
        // with filled keys.
        send(roomId, RoomRequest.ROOM_INFO, new ProtoWriter().put(new ProtoMessageBuilder()));
        return null;
    }

    @Override
    public InvocationFuture<ChatRoomInfo> updateRoomInfo(ChatRoomInfo info) {
        // Keys 3, 4, 5 and 12 carry the name, announcement, broadcast URL and serialized
        // extension.
        send(info.getRoomId(), RoomRequest.ROOM_INFO, new ProtoWriter().put(new ProtoMessageBuilder()
                .put(3, info.getName())
                .put(4, info.getAnnouncement())
                .put(5, info.getBroadcastUrl())
                .put(12, com.netease.nimlib.message.MessageConverter.serializeExtension(info.getExtension()))));
        return null;
    }

    @Override
    public InvocationFuture<Void> enterSubRoom(String roomId, String subRoomId) {
        // The four sub-room calls differ only in their command; each body is the sub-room id
        // alone.
        send(roomId, RoomRequest.SUB_ROOM_ENTER, new ProtoWriter().put(subRoomId));
        return null;
    }

    @Override
    public InvocationFuture<Entry<String, String>> fetchSubRoomAuth(String roomId, String subRoomId) {
        send(roomId, RoomRequest.SUB_ROOM_AUTH, new ProtoWriter().put(subRoomId));
        return null;
    }

    @Override
    public InvocationFuture<String> createSubRoomSession(String roomId, String subRoomId) {
        send(roomId, RoomRequest.SUB_ROOM_SESSION, new ProtoWriter().put(subRoomId));
        return null;
    }

    @Override
    public InvocationFuture<Void> exitSubRoom(String roomId, String subRoomId) {
        send(roomId, RoomRequest.SUB_ROOM_CLOSE, new ProtoWriter().put(subRoomId));
        return null;
    }

    /**
     * Shared path for the plain calls. It builds the request, attaches the current task and queues
     * it at normal priority. With no link for the room, the request waits in the request manager
     * until it times out.
     */
    private static void send(String roomId, byte commandId, ProtoWriter body) {
        RoomRequest request = new RoomRequest(roomId, commandId, body);
        request.invocation = getMsgTask();
        ChatRoomCore.Holder.INSTANCE.send(new RequestTask(request, RequestPriority.NORMAL));
    }
}
