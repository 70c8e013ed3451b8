/*
 * Handles the session packets of service 10 by command id, always on the main thread. Answers to
 * requests complete the caller's future through notifyResult. The join push creates and stores the
 * local account's session and announces it to the incoming-session observers. Acks, peer hang-ups
 * and control pushes become ChannelEvents dispatched under the ObserverService key, where each
 * session keeps the events of its own channel.
 */
package com.netease.nimlib.rts.protocol.handler.impl;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.avchat.KeepCallingResult;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.rts.ChannelEvent;
import com.netease.nimlib.rts.ChatInfo;
import com.netease.nimlib.rts.ObserverService;
import com.netease.nimlib.rts.RtsManager;
import com.netease.nimlib.rts.RtsSession;
import com.netease.nimlib.rts.SessionManager;
import com.netease.nimlib.rts.protocol.packet.request.impl.RtsHangUpRequest;
import com.netease.nimlib.rts.protocol.packet.request.impl.RtsStartRequest;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsAckResponse;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsCloseResponse;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsControlResponse;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsCreateResponse;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsJoinResponse;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsKeepCallingResponse;
import com.netease.nimlib.rts.protocol.packet.response.impl.RtsSyncResponse;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.rts.constant.RTSEventType;
import com.netease.nimlib.sdk.rts.model.RTSCalleeAckEvent;
import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;
import com.netease.nimlib.sdk.rts.model.RTSControlEvent;
import com.netease.nimlib.sdk.rts.model.RTSOnlineAckEvent;

/**
 * Completes the session requests and turns the server's session pushes into events: an incoming
 * session opens a session of the local account, the others go to the ObserverService observers as
 * ChannelEvents. All of it runs on the main thread, where the sessions start their engines.
 */
public final class RtsResponseHandler extends ResponseHandler {
    /**
     * Bound to the main looper, so packets are processed there in the order they arrived.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void handle(final ResponseData response) {
        // handle returns before the packet is processed; the response is only read later, on the
        // main thread.
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                handleOnMain(response);
            }
        });
    }

    private void handleOnMain(ResponseData response) {
        switch (response.getCommandId()) {
            case 1:
                RtsCreateResponse createResponse = (RtsCreateResponse) response;
                // Null when the answer matched no sent request. The cast assumes that an answer to
                // command 1 belongs to an RtsStartRequest.
                RtsStartRequest startRequest = (RtsStartRequest) getRequest(createResponse);
                // Only a successful answer to an aborted start is hung up; every other case is
                // delivered to the caller below.
                if (createResponse.isSuccess() && startRequest != null && startRequest.aborted) {
                    // The caller gave up before the answer: the channel the server made is hung up.
                    com.netease.nimlib.session.SessionManager.getInstance().send(new RtsHangUpRequest(createResponse.info.channelId));
                    return;
                }
                // notifyResult hands the server's ChatInfo over as the result of the start future.
                notifyResult(createResponse, createResponse.info);
                return;
            case 2:
                onIncoming(((RtsJoinResponse) response).info);
                return;
            case 4:
                RtsAckResponse ack = (RtsAckResponse) response;
                // The agree flag chooses between CALLEE_ACK_AGREE and CALLEE_ACK_REJECT, and the
                // event names the callee's account.
                dispatch(ack.channelId, new RTSCalleeAckEvent(ack.agree ? RTSEventType.CALLEE_ACK_AGREE : RTSEventType.CALLEE_ACK_REJECT, ack.account));
                return;
            case 5:
                RtsSyncResponse sync = (RtsSyncResponse) response;
                // Makes the same choice for the callee's other online clients, which report their
                // client type instead of an account.
                dispatch(sync.channelId, new RTSOnlineAckEvent(sync.agree ? RTSEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE : RTSEventType.CALLEE_ONLINE_CLIENT_ACK_REJECT, sync.clientType));
                return;
            case 7:
                RtsCloseResponse close = (RtsCloseResponse) response;
                dispatch(close.channelId, new RTSCommonEvent(RTSEventType.PEER_HANG_UP, close.account));
                return;
            case 9:
                RtsControlResponse control = (RtsControlResponse) response;
                dispatch(control.channelId, new RTSControlEvent(control.account, control.commandInfo));
                return;
            case 10:
                RtsKeepCallingResponse keepCalling = (RtsKeepCallingResponse) response;
                // A failed keep-calling answer yields a null result; a successful one yields the
                // accounts still not reached.
                notifyResult(keepCalling, keepCalling.isSuccess() ? new KeepCallingResult(keepCalling.accounts) : null);
                return;
            default:
                // 3, 6 and 8 answer requests that have no payload.
                notifyResult(response, null);
        }
    }

    private static void dispatch(long channelId, RTSCommonEvent event) {
        // The key is built from the interface's simple name as "ObserverService/observeEvent", so
        // renaming the interface changes it.
        ObserverDispatcher.dispatch(ObserverService.class.getSimpleName() + "/observeEvent", new ChannelEvent(channelId, event));
    }

    /**
     * A local account with an open session is busy: the new session is only logged, and its caller
     * times out.
     */
    private static void onIncoming(ChatInfo info) {
        String account = NimClient.getAccount();
        // The busy check looks only at whether a session is stored, whether that session is
        // outgoing or incoming.
        if (SessionManager.getInstance().get(account) != null) {
            Logger.i("RtsResponseHandler", "busy, incoming session " + info.sessionId + " dropped");
            return;
        }
        info.localAccount = account;
        // The session is stored before its observers are attached and before the incoming
        // observers are told. An observer that calls accept or the observe methods at once
        // therefore finds it.
        RtsSession session = new RtsSession(NimClient.getContext(), account);
        session.incoming = true;
        session.setChatInfo(info);
        SessionManager.getInstance().put(account, session);
        // From here on, the session follows the channel events and the login status.
        NIMClient.getService(ObserverService.class).observeEvent(session.callEventObserver, true);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(session.statusObserver, true);
        // The same 40 s as the outgoing timeout.
        session.handler.postDelayed(session.incomingTimeoutTask, session.INCOMING_TIMEOUT_MS);
        // Dispatched last, after the timeout has been scheduled, so an accept made inside the
        // observer can cancel that timeout.
        ObserverDispatcher.dispatch(RtsManager.INCOMING_SESSION, info);
        Logger.i("RtsResponseHandler", "incoming session " + info.sessionId);
    }
}
