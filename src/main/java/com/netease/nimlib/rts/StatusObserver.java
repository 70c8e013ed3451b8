/*
 * Closes the session locally when the login status becomes KICKOUT or KICK_BY_OTHER_CLIENT; no
 * hang-up is sent, and every other status is ignored.
 */
package com.netease.nimlib.rts;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;

final class StatusObserver implements Observer<StatusCode> {
    final RtsSession session;

    StatusObserver(RtsSession session) {
        this.session = session;
    }

    public final void onEvent(StatusCode status) {
        switch(status) {
            case KICKOUT:
            case KICK_BY_OTHER_CLIENT:
                Logger.i("Session", "received kick out");
                this.session.closeAllChannel();
                break;
            default:
                break;
        }
    }
}
