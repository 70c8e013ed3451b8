/*
 * Turns tag-keyed protocol records into chat room member and room info objects, reading each field
 * by its integer tag. It also writes a log line listing the uuids of a batch of received room
 * messages. The two converters keep no state, and JSON extension strings go through
 * MessageConverter.jsonToMap. The batching code calls the logger just before each batch is
 * dispatched to observers.
 */
package com.netease.nimlib.chatroom;

import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageConverter;
import com.netease.nimlib.sdk.chatroom.constant.MemberType;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;

import java.util.List;

public final class ChatRoomConverter {
    /**
     * Builds a new member from one record. Integer flags become true only when the tag holds
     * exactly 1, so 0 or any other value reads as false.
     */
    public static final ChatRoomMember toChatRoomMember(ProtoMessageBuilder protoMessageBuilder) {
        ChatRoomMember chatRoomMember = new ChatRoomMember();
        chatRoomMember.setRoomId(protoMessageBuilder.getString(1));
        chatRoomMember.setAccount(protoMessageBuilder.getString(2));
        // Tag 9 equal to 1 wins over tag 3, typing the member GUEST whatever tag 3 holds.
        // Otherwise tag 3 is mapped through MemberType.typeOfValue.
        if (protoMessageBuilder.getInteger(9) == 1) {
            chatRoomMember.setMemberType(MemberType.GUEST);
        } else {
            chatRoomMember.setMemberType(MemberType.typeOfValue(protoMessageBuilder.getInteger(3)));
        }
        chatRoomMember.setMemberLevel(protoMessageBuilder.getInteger(4));
        chatRoomMember.setNick(protoMessageBuilder.getString(5));
        chatRoomMember.setAvatar(protoMessageBuilder.getString(6));
        chatRoomMember.setExtension(MessageConverter.jsonToMap(protoMessageBuilder.getString(7)));
        chatRoomMember.setEnterTime(protoMessageBuilder.getLong(10));
        chatRoomMember.setOnline(protoMessageBuilder.getInteger(8) == 1);
        chatRoomMember.setInBlackList(protoMessageBuilder.getInteger(12) == 1);
        chatRoomMember.setMuted(protoMessageBuilder.getInteger(13) == 1);
        chatRoomMember.setValid(protoMessageBuilder.getInteger(14) == 1);
        chatRoomMember.setUpdateTime(protoMessageBuilder.getLong(15));
        chatRoomMember.setTempMuted(protoMessageBuilder.getInteger(16) == 1);
        chatRoomMember.setTempMuteDuration(protoMessageBuilder.getLong(17));
        return chatRoomMember;
    }

    /**
     * The room record uses a different tag layout from the member record, and tags 9 and 102 are
     * copied as raw integers rather than turned into booleans.
     */
    public static final ChatRoomInfo toChatRoomInfo(ProtoMessageBuilder protoMessageBuilder) {
        ChatRoomInfo chatRoomInfo = new ChatRoomInfo();
        chatRoomInfo.setRoomId(protoMessageBuilder.getString(1));
        chatRoomInfo.setName(protoMessageBuilder.getString(3));
        chatRoomInfo.setAnnouncement(protoMessageBuilder.getString(4));
        chatRoomInfo.setBroadcastUrl(protoMessageBuilder.getString(5));
        chatRoomInfo.setCreator(protoMessageBuilder.getString(100));
        chatRoomInfo.setValidFlag(protoMessageBuilder.getInteger(9));
        chatRoomInfo.setExtension(MessageConverter.jsonToMap(protoMessageBuilder.getString(12)));
        chatRoomInfo.setOnlineUserCount(protoMessageBuilder.getInteger(101));
        chatRoomInfo.setMute(protoMessageBuilder.getInteger(102));
        return chatRoomInfo;
    }

    public static void logReceivedMessages(List<IMMessageImpl> list) {
        StringBuilder sb = new StringBuilder();
        sb.append("notify received room messages: ");
        sb.append("[");
        // Each uuid is followed by a space, so uuids a and b give "[a b ]" and an empty list gives
        // "[]".
        for (IMMessageImpl message : list) {
            sb.append(message.getUuid());
            sb.append(" ");
        }
        sb.append("]");
        Logger.i("room_core", sb.toString());
    }
}
