/*
 * Keeps a keep-calling loop alive. Each successful reply that still lists accounts schedules
 * keepCallingTask again 5 seconds later, and an empty list cancels it.
 */
package com.netease.nimlib.rts;

import com.netease.nimlib.avchat.KeepCallingResult;
import com.netease.nimlib.sdk.RequestCallback;

final class KeepCallingCallback implements RequestCallback<KeepCallingResult> {
    final RtsSession session;

    KeepCallingCallback(RtsSession session) {
        this.session = session;
    }

    /**
     * Failures and exceptions schedule nothing, so the loop simply stops.
     */
    public final void onFailed(int i) {
    }

    public final void onException(Throwable throwable) {
    }

    public final void onSuccess(KeepCallingResult result) {
        if (this.session.checkSession(null, "current chat info is null when send keep calling notify has response")) {
            // A null uid list and an empty one both count as nobody left to notify.
            boolean hasCallingAccounts = result.uids != null && result.uids.size() > 0;
            if (hasCallingAccounts) {
                this.session.sessionInfo.keepCallingAccounts = result.uids;
                this.session.handler.postDelayed(this.session.keepCallingTask, this.session.KEEP_CALLING_DELAY_MS);
            } else {
                this.session.handler.removeCallbacks(this.session.keepCallingTask);
            }
        }

    }
}
