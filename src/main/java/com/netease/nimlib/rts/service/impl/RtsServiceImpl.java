/*
 * Implements the session signalling calls by building one request per call, tying it to the
 * current message task through getMsgTask, and handing it to the shared SessionManager to send.
 * accept and reject share answer, which differs only in the flag it passes. Only start wraps its
 * request in a future that can abort it. Every request gets its task before it is sent, so the
 * task is already set when the request goes out.
 */
package com.netease.nimlib.rts.service.impl;

import com.netease.nimlib.avchat.KeepCallingResult;
import com.netease.nimlib.rts.ChatInfo;
import com.netease.nimlib.rts.RtsService;
import com.netease.nimlib.rts.protocol.packet.request.impl.RtsAnswerRequest;
import com.netease.nimlib.rts.protocol.packet.request.impl.RtsControlRequest;
import com.netease.nimlib.rts.protocol.packet.request.impl.RtsHangUpRequest;
import com.netease.nimlib.rts.protocol.packet.request.impl.RtsKeepCallingRequest;
import com.netease.nimlib.rts.protocol.packet.request.impl.RtsStartRequest;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.rts.constant.RTSTunType;
import com.netease.nimlib.service.AbortableFutureImpl;
import com.netease.nimlib.service.BaseMsgService;
import com.netease.nimlib.session.SessionManager;

import java.util.List;

/**
 * Sends the session signalling requests over the IM link; RtsResponseHandler completes them.
 */
public class RtsServiceImpl extends BaseMsgService implements RtsService {
    @Override
    public AbortableFuture<ChatInfo> start(String account, List<RTSTunType> tunTypes, String sessionId) {
        final RtsStartRequest request = new RtsStartRequest(account, tunTypes, sessionId);
        // Ties the request to the task whose callback gets the result; this is done before sending
        // so the task is set when the request leaves.
        request.invocation = getMsgTask();
        SessionManager.getInstance().send(request);
        return new AbortableFutureImpl<RtsStartRequest>(request) {
            @Override
            public final boolean abort() {
                // Aborting only sets a flag on the request, which has already been sent, and
                // always reports true; nothing is cancelled on the wire here.
                request.aborted = true;
                return true;
            }
        };
    }

    @Override
    public InvocationFuture<Void> accept(ChatInfo info) {
        return answer(info, true);
    }

    @Override
    public InvocationFuture<Void> reject(ChatInfo info) {
        return answer(info, false);
    }

    private InvocationFuture<Void> answer(ChatInfo info, boolean accept) {
        // Only the channel id is taken from the ChatInfo, sent with true for accept and false for
        // reject.
        RtsAnswerRequest request = new RtsAnswerRequest(info.channelId, accept);
        request.invocation = getMsgTask();
        SessionManager.getInstance().send(request);
        return null;
    }

    @Override
    public InvocationFuture<Void> hangUp(long channelId) {
        RtsHangUpRequest request = new RtsHangUpRequest(channelId);
        request.invocation = getMsgTask();
        SessionManager.getInstance().send(request);
        return null;
    }

    @Override
    public InvocationFuture<Void> control(long channelId, String commandInfo) {
        RtsControlRequest request = new RtsControlRequest(channelId, commandInfo);
        request.invocation = getMsgTask();
        SessionManager.getInstance().send(request);
        return null;
    }

    @Override
    public InvocationFuture<KeepCallingResult> sendKeepCallingNotifyToIOS(ChatInfo info) {
        // Sends the channel id together with the accounts in info.keepCallingAccounts, the list
        // the create or join reply filled in.
        RtsKeepCallingRequest request = new RtsKeepCallingRequest(info.channelId, info.keepCallingAccounts);
        request.invocation = getMsgTask();
        SessionManager.getInstance().send(request);
        return null;
    }
}
