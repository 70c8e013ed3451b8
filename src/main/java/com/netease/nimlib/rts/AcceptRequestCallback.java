/*
 * Handles the server's reply to accepting an incoming session. On failure or exception it closes
 * every channel of the session before passing the error on. On success it starts the channels only
 * if the session still exists, and it reports whether they all started rather than failing.
 */
package com.netease.nimlib.rts;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.rts.RTSCallback;

final class AcceptRequestCallback implements RequestCallback<Void> {
    final RtsSession session;
    final RTSCallback callback;

    AcceptRequestCallback(RtsSession session, RTSCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public final void onFailed(int code) {
        this.session.closeAllChannel();
        RtsSession.notifyFailed(this.callback, code);
        Logger.i("Session", "accept failed " + code);
    }

    public final void onException(Throwable exception) {
        this.session.closeAllChannel();
        if (this.callback != null) {
            this.callback.onException(exception);
        }

    }

    /**
     * When the session was closed before this reply arrived, checkSession sends onFailed(-1) and
     * nothing starts.
     */
    public final void onSuccess(Void param) {
        if (this.session.checkSession(this.callback, "current session info is null when accept request has response")) {
            boolean startSuccess = this.session.startAllChannel();
            Logger.i("Session", "startAllChannel " + startSuccess);
            if (this.callback != null) {
                this.callback.onSuccess(startSuccess);
            }

            Logger.i("Session", "accept success");
        }
    }
}
