/*
 * Declares the call signalling requests of service 9 as futures: placing, rejecting, accepting and
 * hanging up calls, control commands, the keep-calling notify, and creating or joining named
 * rooms. Calling and joining return abortable futures that carry the ChatSession the server
 * assigns. Hang-up and control need only the chat id. The uid mapping query returns no future.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.avchat.constant.AVChatControlCommand;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.List;

/**
 * The call signalling requests to the IM server (service 9).
 */
public interface ChatCallService {
    AbortableFuture<ChatSession> call(String account, AVChatType type, AVChatNotifyOption notifyOption);

    InvocationFuture<Void> reject(ChatSession session);

    InvocationFuture<Void> accept(ChatSession session);

    InvocationFuture<Void> hangUp(long chatId);

    InvocationFuture<Void> sendControlCommand(long chatId, AVChatControlCommand command);

    InvocationFuture<KeepCallingResult> sendKeepCallingNotifyToIOS(ChatSession session);

    InvocationFuture<ChannelInfoImpl> createChannelByName(String channelName, String channelAlias);

    AbortableFuture<ChatSession> joinChannelByName(String channelName, boolean live);

    void queryUserAccountUidMapping(String channelName, List<Long> uids);
}
