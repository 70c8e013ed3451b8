/*
 * Runs the public real-time session calls against the single session that SessionManager stores
 * under the logged-in account. Every call looks that session up first and answers a missing one
 * with onFailed(-1), or by doing nothing. start creates and stores the session before sending its
 * request, while incoming sessions are stored by the response handler. Signalling goes through
 * RtsService, tunnel bytes go through the session's data engine, and audio settings go either to
 * its call engine or into pending state.
 */
package com.netease.nimlib.rts;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.rts.RTSCallback;
import com.netease.nimlib.sdk.rts.RTSChannelStateObserver;
import com.netease.nimlib.sdk.rts.constant.RTSTimeOutEvent;
import com.netease.nimlib.sdk.rts.constant.RTSTunType;
import com.netease.nimlib.sdk.rts.model.RTSCalleeAckEvent;
import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;
import com.netease.nimlib.sdk.rts.model.RTSControlEvent;
import com.netease.nimlib.sdk.rts.model.RTSOnlineAckEvent;
import com.netease.nimlib.sdk.rts.model.RTSOptions;
import com.netease.nimlib.sdk.rts.model.RTSTunData;

import java.util.List;
import java.util.UUID;

/**
 * Public API of real-time sessions. The logged-in account has at most one session at a time, held in
 * SessionManager: start or take an incoming one, then accept, exchange tunnel data and control
 * commands, and close it. The session's observers are registered once it exists (after start, or in
 * the incoming-session observer).
 */
public final class RtsManager {
    /**
     * Observer key of the incoming sessions.
     */
    public static final String INCOMING_SESSION = "RtsManager/observeIncomingSession";
    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final RtsManager instance = new RtsManager();

    public static RtsManager getInstance() {
        return instance;
    }

    /**
     * The session is looked up by the current account, so after the account changes these calls no
     * longer find the earlier account's session.
     */
    private static RtsSession session() {
        return SessionManager.getInstance().get(NimClient.getAccount());
    }

    /**
     * Calls the account with the given tunnels; returns the session id, or null (and onFailed(-1))
     * while a session is open.
     */
    public String start(String account, List<RTSTunType> tunTypes, RTSOptions options, RTSCallback<ChatInfo> callback) {
        String localAccount = NimClient.getAccount();
        if (session() != null) {
            Logger.error("RtsManager", "a session is open, start refused");
            RtsSession.notifyFailed(callback, -1);
            return null;
        }
        // The session is stored before the request goes out. A second start made while the server
        // has not answered yet therefore already sees it and is refused.
        RtsSession session = new RtsSession(NimClient.getContext(), localAccount);
        session.options = options;
        SessionManager.getInstance().put(localAccount, session);
        // The id is generated here, sent with the request and returned at once, so the caller can
        // match it against the later ChatInfo before the callback runs.
        String sessionId = UUID.randomUUID().toString();
        session.pendingRequest = NIMClient.getService(RtsService.class).start(account, tunTypes, sessionId);
        // StartRequestCallback receives the requested tunnels and the session id along with the
        // caller's callback.
        session.pendingRequest.setCallback(new StartRequestCallback(session, tunTypes, sessionId, callback));
        return sessionId;
    }

    /**
     * Accepts the incoming session; the callback gets whether every tunnel started.
     */
    public void accept(RTSOptions options, RTSCallback<Boolean> callback) {
        RtsSession session = session();
        if (session == null) {
            RtsSession.notifyFailed(callback, -1);
            return;
        }
        // When checkSession returns false the method stops here; the message is what checkSession
        // is given for that case.
        if (!session.checkSession(callback, "current session info is null when invoke accept")) {
            return;
        }
        session.options = options;
        // Cancels the timeout that onIncoming posted for this incoming session, so it cannot fire
        // while the accept is in flight.
        session.handler.removeCallbacks(session.incomingTimeoutTask);
        // The accept request carries the ChatInfo that the incoming push set on the session.
        NIMClient.getService(RtsService.class).accept(session.sessionInfo).setCallback(new AcceptRequestCallback(session, callback));
    }

    /**
     * Rejects an incoming session, or hangs up.
     */
    public void close(RTSCallback<Void> callback) {
        RtsSession session = session();
        if (session == null) {
            RtsSession.notifyFailed(callback, -1);
            return;
        }
        // The session's hangUp decides between rejecting and hanging up.
        session.hangUp(callback);
    }

    public void sendControlCommand(String commandInfo, RTSCallback<Void> callback) {
        RtsSession session = session();
        if (session == null) {
            RtsSession.notifyFailed(callback, -1);
        } else if (session.checkSession(callback, "current session info is null when send control command")) {
            // The command goes to the session's channel, and "control" is passed with the callback
            // as the action name.
            NIMClient.getService(RtsService.class).control(session.sessionInfo.channelId, commandInfo)
                    .setCallback(session.new ActionCallback(callback, "control"));
        }
    }

    /**
     * Sends the bytes to the account named in the data (to every peer when it names none) through the
     * TCP tunnel; false when the tunnel is not open.
     */
    public boolean sendData(RTSTunData data) {
        RtsSession session = session();
        if (session == null || session.rtsEngine == null) {
            return false;
        }
        // An account missing from uidByAccount also gets uid 0, so its data goes to every peer
        // instead of failing.
        Long uid = data.getAccount() == null ? null : session.uidByAccount.get(data.getAccount());
        return session.rtsEngine.send(data.getData(), data.getLength(), uid == null ? 0L : uid);
    }

    /**
     * Before the audio call is established the state is kept and applied when it is.
     */
    public void muteLocalAudio(boolean mute) {
        RtsSession session = session();
        if (session == null) {
            return;
        }
        // Both the established call and an existing engine are needed. Otherwise the value is
        // stored as 1 or 0 until the call is established.
        if (session.rtcEstablished && session.rtcEngine != null) {
            session.rtcEngine.muteLocalAudioStream(mute);
        } else {
            session.pendingMuteState = (byte) (mute ? 1 : 0);
        }
    }

    public void setSpeaker(boolean on) {
        RtsSession session = session();
        if (session == null) {
            return;
        }
        if (session.rtcEstablished && session.rtcEngine != null) {
            session.rtcEngine.setSpeaker(on);
        } else {
            // Works the same way as muteLocalAudio: stored as 1 for on and 0 for off until the
            // call is established.
            session.pendingSpeakerState = (byte) (on ? 1 : 0);
        }
    }

    /**
     * Unlike the other observers, this one is held globally by ObserverDispatcher, so it can be
     * registered before any session exists.
     */
    public void observeIncomingSession(Observer<ChatInfo> observer, boolean register) {
        ObserverDispatcher.register(INCOMING_SESSION, observer, register);
    }

    public void observeChannelState(RTSChannelStateObserver observer, boolean register) {
        RtsSession session = session();
        // With no session or a null observer the call does nothing, so a channel-state observer
        // registered before the session exists is lost.
        if (session != null && observer != null) {
            if (register) {
                session.channelStateObservers.add(observer);
            } else {
                session.channelStateObservers.remove(observer);
            }
        }
    }

    public void observeCalleeAck(Observer<RTSCalleeAckEvent> observer, boolean register) {
        RtsSession session = session();
        if (session != null) {
            // The remaining observe methods work the same way: they need an open session, and a
            // registration made without one is dropped.
            RtsSession.updateObserver(session.calleeAckObservers, observer, register);
        }
    }

    public void observeOnlineAck(Observer<RTSOnlineAckEvent> observer, boolean register) {
        RtsSession session = session();
        if (session != null) {
            RtsSession.updateObserver(session.onlineAckObservers, observer, register);
        }
    }

    public void observeHangUpNotification(Observer<RTSCommonEvent> observer, boolean register) {
        RtsSession session = session();
        if (session != null) {
            RtsSession.updateObserver(session.commonEventObservers, observer, register);
        }
    }

    public void observeControlNotification(Observer<RTSControlEvent> observer, boolean register) {
        RtsSession session = session();
        if (session != null) {
            RtsSession.updateObserver(session.controlObservers, observer, register);
        }
    }

    public void observeTimeoutNotification(Observer<RTSTimeOutEvent> observer, boolean register) {
        RtsSession session = session();
        if (session != null) {
            RtsSession.updateObserver(session.timeoutObservers, observer, register);
        }
    }

    public void observeReceiveData(Observer<RTSTunData> observer, boolean register) {
        RtsSession session = session();
        if (session != null) {
            RtsSession.updateObserver(session.tunDataObservers, observer, register);
        }
    }
}
