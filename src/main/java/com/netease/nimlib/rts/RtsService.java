/*
 * Declares the signalling requests for a session, each returning a future for the server's answer.
 * Only start returns an AbortableFuture, and it yields the ChatInfo the server set up. The other
 * requests address the session by its ChatInfo or its channel id.
 */
package com.netease.nimlib.rts;

import com.netease.nimlib.avchat.KeepCallingResult;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.rts.constant.RTSTunType;

import java.util.List;

/**
 * The session signalling requests to the server.
 */
public interface RtsService {
    AbortableFuture<ChatInfo> start(String account, List<RTSTunType> tunTypes, String sessionId);

    InvocationFuture<Void> accept(ChatInfo info);

    InvocationFuture<Void> reject(ChatInfo info);

    InvocationFuture<Void> hangUp(long channelId);

    InvocationFuture<Void> control(long channelId, String commandInfo);

    InvocationFuture<KeepCallingResult> sendKeepCallingNotifyToIOS(ChatInfo info);
}
