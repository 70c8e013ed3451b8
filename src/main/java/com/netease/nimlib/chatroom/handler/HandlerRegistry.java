package com.netease.nimlib.chatroom.handler;

import com.netease.nimlib.chatroom.response.EnterRoomResponse;
import com.netease.nimlib.chatroom.response.ExitRoomResponse;
import com.netease.nimlib.chatroom.response.RoomAuthResponse;
import com.netease.nimlib.chatroom.response.RoomCloseResponse;
import com.netease.nimlib.chatroom.response.RoomEntryStatusResponse;
import com.netease.nimlib.chatroom.response.RoomHistoryResponse;
import com.netease.nimlib.chatroom.response.RoomInboundMessageResponse;
import com.netease.nimlib.chatroom.response.RoomInfoUpdateResponse;
import com.netease.nimlib.chatroom.response.RoomKickResponse;
import com.netease.nimlib.chatroom.response.RoomLogoutResponse;
import com.netease.nimlib.chatroom.response.RoomMemberExitResponse;
import com.netease.nimlib.chatroom.response.RoomMemberListResponse;
import com.netease.nimlib.chatroom.response.RoomMemberPageResponse;
import com.netease.nimlib.chatroom.response.RoomMemberStatusResponse;
import com.netease.nimlib.chatroom.response.RoomMemberUpdateResponse;
import com.netease.nimlib.chatroom.response.RoomMessageAckResponse;
import com.netease.nimlib.chatroom.response.RoomNotifyResponse;
import com.netease.nimlib.chatroom.response.RoomSessionResponse;
import com.netease.nimlib.chatroom.response.RoomStatusResponse;
import com.netease.nimlib.core.protocol.handler.DefaultResponseHandler;
import com.netease.nimlib.core.protocol.response.DefaultResponse;
import com.netease.nimlib.protocol.handler.BaseHandlerRegistry;

/**
 * 聊天室响应处理Handler注册中心
 */
public final class HandlerRegistry extends BaseHandlerRegistry {

    /**
     * Maps each response class to the handler that processes it. Several broadcast classes share
     * one RoomEventHandler instance, and the sub-room classes share one RoomEntryHandler. These
     * shared handlers pick their branch from getCommandId(), not from the class. So a class
     * registered here still needs a matching type case in its handler, or its responses are
     * dropped without notice. Each handler is created once here and reused for every response of
     * its classes.
     */
    @Override
    protected final void registerHandlers() {
        RoomEventHandler roomEventHandler = new RoomEventHandler();

        // --- response handler
        // 聊天室登录
        register(EnterRoomResponse.class, new EnterRoomResponseHandler());

        // 聊天室登出(退出)
        register(ExitRoomResponse.class, new RoomExitHandler());

        // 聊天室踢出
        register(RoomKickResponse.class, roomEventHandler);

        // 聊天室登出(登出)
        register(RoomLogoutResponse.class, roomEventHandler);

        // 聊天室默认响应
        register(DefaultResponse.class, new DefaultResponseHandler(false));

        // --- broadcast handler
        // 聊天室成员分页信息
        register(RoomMemberPageResponse.class, roomEventHandler);

        // 聊天室历史消息
        register(RoomHistoryResponse.class, roomEventHandler);

        // 聊天室信息更新
        register(RoomInfoUpdateResponse.class, roomEventHandler);

        // 聊天室成员列表
        register(RoomMemberListResponse.class, roomEventHandler);

        // 聊天室成员信息更新
        register(RoomMemberUpdateResponse.class, roomEventHandler);

        // 聊天室状态信息
        register(RoomStatusResponse.class, roomEventHandler);

        // 聊天室成员状态信息
        register(RoomMemberStatusResponse.class, roomEventHandler);

        // 聊天室成员退出信息
        register(RoomMemberExitResponse.class, roomEventHandler);

        // 聊天室通知信息
        register(RoomNotifyResponse.class, roomEventHandler);

        // --- message handler
        // 聊天室消息ack
        register(RoomMessageAckResponse.class, new RoomMessageAckHandler());

        // 聊天室入站消息
        register(RoomInboundMessageResponse.class, new RoomInboundMessageHandler());

        // --- room entry service
        RoomEntryHandler roomEntryHandler = new RoomEntryHandler();

        // 进入子房间
        register(RoomEntryStatusResponse.class, roomEntryHandler);

        // 进入子房间的鉴权响应
        register(RoomAuthResponse.class, roomEntryHandler);

        // 进入子房间进行会话创建
        register(RoomSessionResponse.class, roomEntryHandler);

        // 退出子房间
        register(RoomCloseResponse.class, roomEntryHandler);

    }
}
