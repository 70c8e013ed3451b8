/*
 * Dispatches chat room broadcasts and replies by command id, turning protocol builders into SDK
 * models before handing them to onResponse. Member lists and member pages are converted one by
 * one, and any member missing a room id gets it from the request. History batches become messages
 * that are also run through MessageConverter.processMessages. A kick goes to ChatRoomCore instead
 * of onResponse, a logout closes the room before the callback, and failures skip all conversion.
 */
package com.netease.nimlib.chatroom.handler;

import android.text.TextUtils;

import com.netease.nimlib.chatroom.ChatRoomConverter;
import com.netease.nimlib.chatroom.ChatRoomCore;
import com.netease.nimlib.chatroom.MessageConverter;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.chatroom.response.RoomHistoryResponse;
import com.netease.nimlib.chatroom.response.RoomInfoUpdateResponse;
import com.netease.nimlib.chatroom.response.RoomKickResponse;
import com.netease.nimlib.chatroom.response.RoomLogoutResponse;
import com.netease.nimlib.chatroom.response.RoomMemberExitResponse;
import com.netease.nimlib.chatroom.response.RoomMemberListResponse;
import com.netease.nimlib.chatroom.response.RoomMemberPageResponse;
import com.netease.nimlib.chatroom.response.RoomMemberStatusResponse;
import com.netease.nimlib.chatroom.response.RoomMemberUpdateResponse;
import com.netease.nimlib.chatroom.response.RoomNotifyResponse;
import com.netease.nimlib.chatroom.response.RoomStatusResponse;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天室广播事件处理Handler
 */
public final class RoomEventHandler extends RoomResponseHandler {

    @Override
    public final void handle(ResponseData response) {
        // This check comes before the switch, so no cast or conversion is tried on a failed
        // response; the listener gets the code with a null payload.
        if (!response.isSuccess()) {
            // 失败时，直接通知
            onResponse(response, null);
            return;
        }

        switch (response.getCommandId()) {
            case RoomRequest.KICK:
                // 踢人广播
                RoomKickResponse kickResponse = (RoomKickResponse) response;
                // The kick case passes the whole response to ChatRoomCore and does not call
                // onResponse here.
                ChatRoomCore.Holder.INSTANCE.onKicked(kickResponse);
                break;
            case RoomRequest.MEMBER_PAGE:
                // 成员分页
                RoomMemberPageResponse pageResponse = (RoomMemberPageResponse) response;
                List<ProtoMessageBuilder> pageMemberList = pageResponse.members;
                // The list is sized to the builder count, and each builder yields exactly one
                // member, so the server's order and size are kept. An empty page gives an empty
                // list, not null.
                List<ChatRoomMember> pages = new ArrayList<>(pageMemberList.size());
                for (ProtoMessageBuilder member : pageMemberList) {
                    ChatRoomMember pageMember = ChatRoomConverter.toChatRoomMember(member);
                    // A member the server sent without a room id takes the id from the request.
                    // For example, a member with an empty room id in a page for room 123 ends up
                    // with room id 123.
                    if (TextUtils.isEmpty(pageMember.getRoomId())) {
                        pageMember.setRoomId(pageResponse.request.roomId);
                    }
                    pages.add(pageMember);
                }
                onResponse(pageResponse, pages);
                break;
            case RoomRequest.MEMBER_UPDATE:
                // 成员信息更新广播
                RoomMemberUpdateResponse updateResponse = (RoomMemberUpdateResponse) response;
                onResponse(updateResponse, ChatRoomConverter.toChatRoomMember(updateResponse.member));
                break;
            case RoomRequest.ROOM_INFO:
                // 聊天室信息更新广播
                RoomInfoUpdateResponse roomInfoUpdateResponse = (RoomInfoUpdateResponse) response;
                onResponse(roomInfoUpdateResponse, ChatRoomConverter.toChatRoomInfo(roomInfoUpdateResponse.roomInfo));
                break;
            case RoomRequest.MEMBER_LIST:
                // 成员列表广播
                handleMemberList((RoomMemberListResponse) response);
                break;
            case RoomRequest.ROOM_STATUS:
                // 聊天室在线状态通知
                RoomStatusResponse statusResponse = (RoomStatusResponse) response;
                onResponse(statusResponse, null);
                break;
            case RoomRequest.MEMBER_STATUS:
                // 聊天室成员在线状态通知
                RoomMemberStatusResponse memStatusResponse = (RoomMemberStatusResponse) response;
                onResponse(memStatusResponse, null);
                break;
            case RoomRequest.MEMBER_EXIT:
                // 聊天室成员退出通知
                RoomMemberExitResponse memExitResponse = (RoomMemberExitResponse) response;
                onResponse(memExitResponse, null);
                break;
            case RoomRequest.NOTIFY:
                // 聊天室通知
                RoomNotifyResponse notifyResponse = (RoomNotifyResponse) response;
                onResponse(notifyResponse, null);
                break;
            case RoomRequest.LOGOUT:
                // 聊天室登出
                RoomLogoutResponse logoutResponse = (RoomLogoutResponse) response;
                if (logoutResponse.isSuccess()) {
                    // closeRoom runs before onResponse, so the close is already under way when
                    // listeners hear of the logout.
                    ChatRoomCore.Holder.INSTANCE.closeRoom(logoutResponse.request.roomId, true);
                }
                onResponse(logoutResponse, null);
                break;
            case RoomRequest.HISTORY:
                // 批量历史消息
                handleHistoryMessages((RoomHistoryResponse) response);
                break;
            // A command id without a case is dropped silently.
            default:

        }
    }

    /**
     * 成员列表广播消息处理
     */
    private void handleMemberList(RoomMemberListResponse response) {
        List<ProtoMessageBuilder> memberList = response.members;

        // This does the same conversion as the member page case: one member per builder, with a
        // missing room id filled from the request.
        List<ChatRoomMember> members = new ArrayList<>(memberList.size());
        for (ProtoMessageBuilder member : memberList) {
            ChatRoomMember cm = ChatRoomConverter.toChatRoomMember(member);
            if (TextUtils.isEmpty(cm.getRoomId())) {
                cm.setRoomId(response.request.roomId);
            }
            members.add(cm);
        }

        onResponse(response, members);
    }

    /**
     * 历史批量消息广播处理
     */
    private void handleHistoryMessages(RoomHistoryResponse res) {
        List<ProtoMessageBuilder> builderList = res.messages;
        List<IMMessageImpl> messages = new ArrayList<>(builderList.size());
        for (ProtoMessageBuilder mb : builderList) {
            // Builders that convert to null are skipped, so the delivered list can be shorter than
            // the batch. For example, 5 builders with one null result deliver 4 messages.
            IMMessageImpl item = MessageConverter.toIMMessage(mb, false);
            if (item != null) {
                messages.add(item);
            }
        }

        // processMessages gets a copy of the list, so any change it makes to the list itself never
        // reaches the list handed to onResponse; the message objects are still shared.
        List<IMMessageImpl> clone = new ArrayList<>(messages.size());
        clone.addAll(messages);
        MessageConverter.processMessages(clone);
        onResponse(res, messages);
    }
}
