/*
 * Converts chat-room messages between the model and the numbered property maps used on the wire.
 * toProperties builds the map for an outgoing message, and toIMMessage rebuilds a ChatRoomMessage
 * from a map the server sent. processMessages hands such messages to MessagePersister. The
 * outgoing map carries only keys 1 to 5, while the incoming one also reads the server's keys 20 to
 * 22. Status and direction are never in the map; toIMMessage derives them from the caller's flag
 * and the logged-in account.
 */
package com.netease.nimlib.chatroom;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

/**
 * Chat-room messages to and from their property maps: 1 room id, 2 uuid, 3 type, 4 content,
 * 5 time, 20 server id, 21 sender, 22 sender's nick.
 */
public final class MessageConverter {
    private MessageConverter() {
    }

    /**
     * The session id goes under key 1 as the room id, and the type goes as its integer value,
     * which MsgTypeEnum.typeOfValue maps back in toIMMessage.
     */
    public static ProtoMessageBuilder toProperties(IMMessage message) {
        return new ProtoMessageBuilder()
                .put(1, message.getSessionId())
                .put(2, message.getUuid())
                .put(3, message.getMsgType().getValue())
                .put(4, message.getContent())
                .put(5, message.getTime());
    }

    /**
     * The message, or null without a uuid. One pushed as it was sent (received) is unread, one of
     * the history has been sent; it goes out when this account sent it.
     */
    public static IMMessageImpl toIMMessage(ProtoMessageBuilder mb, boolean received) {
        // A map without a uuid gives no message at all, not a half-filled one, so callers must
        // check for null.
        if (mb.getString(2) == null) {
            return null;
        }
        ChatRoomMessage message = new ChatRoomMessage();
        message.setSessionId(mb.getString(1));
        message.setUuid(mb.getString(2));
        message.setMsgType(MsgTypeEnum.typeOfValue(mb.getInteger(3)));
        message.setContent(mb.getString(4));
        message.time = mb.getLong(5);
        message.serverId = mb.getLong(20);
        message.setFromAccount(mb.getString(21));
        message.fromNick = mb.getString(22);
        message.setStatus(received ? MsgStatusEnum.unread : MsgStatusEnum.success);
        // A null sender counts as incoming. For example, sender "a" gives Out when "a" is logged
        // in and In when "b" is.
        boolean own = message.getFromAccount() != null && message.getFromAccount().equals(NimClient.getAccount());
        message.setDirect(own ? MsgDirectionEnum.Out : MsgDirectionEnum.In);
        return message;
    }

    /**
     * Keeps the messages in the account's database.
     */
    public static void processMessages(List<IMMessageImpl> list) {
        for (IMMessageImpl message : list) {
            // Each element must be a ChatRoomMessage or the cast throws ClassCastException; an
            // empty list persists nothing.
            MessagePersister.persist((ChatRoomMessage) message);
        }
    }
}
