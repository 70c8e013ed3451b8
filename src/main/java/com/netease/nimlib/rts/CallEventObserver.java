/*
 * Routes channel events from the server to the session that owns their channel id, and drops
 * events for other channels. Each handled event is stamped with the local account. It then changes
 * session state first, by cancelling the outgoing timeout or by starting or closing channels. Only
 * after that does it reach the matching observer list, so observers see the new state. Event types
 * not tested here are ignored.
 */
package com.netease.nimlib.rts;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.rts.constant.RTSEventType;
import com.netease.nimlib.sdk.rts.model.RTSCalleeAckEvent;
import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;
import com.netease.nimlib.sdk.rts.model.RTSControlEvent;
import com.netease.nimlib.sdk.rts.model.RTSOnlineAckEvent;

final class CallEventObserver implements Observer<ChannelEvent> {
    final RtsSession session;

    CallEventObserver(RtsSession session) {
        this.session = session;
    }

    public final void onEvent(ChannelEvent event) {
        long channelId = event.channelId;
        // Reads sessionInfo directly, so a session must be bound while this observer is
        // registered; closeAllChannel unregisters it before it clears the session.
        if (this.session.sessionInfo.channelId == channelId) {
            RTSCommonEvent commonEvent = event.event;
            commonEvent.setSessionId(this.session.localAccount);
            RTSEventType eventType = commonEvent.getEvent();
            boolean isAgree;
            if (eventType == RTSEventType.CALLEE_ACK_AGREE || eventType == RTSEventType.CALLEE_ACK_REJECT) {
                RTSCalleeAckEvent ackEvent = (RTSCalleeAckEvent)commonEvent;
                // An ack of either kind ends the wait, so the 40-second outgoing timeout must not
                // fire afterwards.
                this.session.handler.removeCallbacks(this.session.outgoingTimeoutTask);
                isAgree = ackEvent.getEvent() == RTSEventType.CALLEE_ACK_AGREE;
                if (isAgree) {
                    // Channels start before observers are told, so the event carries whether they
                    // came up.
                    ackEvent.setChannelIsReady(this.session.startAllChannel());
                    Logger.i("Session", "startEngine " + ackEvent.isTunReady());
                } else {
                    this.session.closeAllChannel();
                }

                RtsSession.notifyObservers(this.session.calleeAckObservers, ackEvent);
                Logger.i("Session", "received callee ack " + (isAgree ? "agree" : "reject"));
            } else if (eventType == RTSEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE || eventType == RTSEventType.CALLEE_ONLINE_CLIENT_ACK_REJECT) {
                RTSOnlineAckEvent onlineAck = (RTSOnlineAckEvent)commonEvent;
                this.session.closeAllChannel();
                RtsSession.notifyObservers(this.session.onlineAckObservers, onlineAck);
                Logger.i("Session", "received online client " + onlineAck.getClientType() + " ack " + (onlineAck.getEvent() == RTSEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE ? "agree" : "reject"));
            } else if (eventType == RTSEventType.PEER_HANG_UP) {
                // Passing null means a missing session is only logged; no callback is failed.
                if (this.session.checkSession(null, "current session info is null when received a hang up notify")) {
                    this.session.closeAllChannel();
                    RtsSession.notifyObservers(this.session.commonEventObservers, commonEvent);
                    Logger.i("Session", "received hang up notification");
                }
            } else if (eventType == RTSEventType.CONTROL_NOTIFICATION) {
                // Control notifications are relayed as they are and leave the channels untouched.
                RTSControlEvent controlEvent = (RTSControlEvent)commonEvent;
                Logger.i("Session", "received control notification, commandInfo=" + controlEvent.getCommandInfo());
                RtsSession.notifyObservers(this.session.controlObservers, controlEvent);
            }
        }

    }
}
