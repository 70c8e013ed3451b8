/*
 * Handles the server's reply to starting an outgoing session. On any outcome it clears
 * pendingRequest first, so a later hangUp no longer tries to abort it. Failure or exception closes
 * all channels and forwards the error. Success binds the reply to the session, starts the
 * keep-calling loop when accounts are listed, subscribes to channel events and login status, tells
 * the caller, and only then arms the outgoing timeout.
 */
package com.netease.nimlib.rts;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.rts.RTSCallback;

import java.util.List;

final class StartRequestCallback implements RequestCallback<ChatInfo> {
    final RtsSession session;
    final List tunTypes;
    final String sessionId;
    final RTSCallback callback;

    StartRequestCallback(RtsSession session, List tunTypes, String sessionId, RTSCallback callback) {
        this.session = session;
        this.tunTypes = tunTypes;
        this.sessionId = sessionId;
        this.callback = callback;
    }

    public final void onFailed(int code) {
        this.session.pendingRequest = null;
        this.session.closeAllChannel();
        RtsSession.notifyFailed(this.callback, code);
        Logger.i("Session", "start failed " + code);
    }

    public final void onException(Throwable exception) {
        this.session.pendingRequest = null;
        this.session.closeAllChannel();
        if (this.callback != null) {
            this.callback.onException(exception);
        }

    }

    public final void onSuccess(ChatInfo info) {
        this.session.pendingRequest = null;
        // These fields are filled from the request and the local session before setChatInfo
        // indexes the account map and the info reaches the caller.
        info.localAccount = this.session.localAccount;
        info.tunTypes = this.tunTypes;
        info.sessionId = this.sessionId;
        this.session.setChatInfo(info);
        if (this.session.sessionInfo.keepCallingAccounts != null && this.session.sessionInfo.keepCallingAccounts.size() > 0) {
            this.session.handler.postDelayed(this.session.keepCallingTask, this.session.KEEP_CALLING_DELAY_MS);
        }

        // closeAllChannel undoes both registrations, whichever path ends the session.
        NIMClient.getService(ObserverService.class).observeEvent(this.session.callEventObserver, true);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(this.session.statusObserver, true);
        if (this.callback != null) {
            this.callback.onSuccess(info);
        }

        // A callee ack or closeAllChannel cancels it.
        this.session.handler.postDelayed(this.session.outgoingTimeoutTask, this.session.OUTGOING_TIMEOUT_MS);
        Logger.i("Session", "start success");
    }
}
