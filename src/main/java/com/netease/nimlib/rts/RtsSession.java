/*
 * Holds the state of one real-time session for a local account and drives its two transports: an
 * audio engine (IRtcEngine) and a TCP data tunnel (RtsEngine), each created only when the
 * session's tunnel types include it. A session is bound by setChatInfo, and its channels are
 * brought up by startAllChannel when a call is accepted or acknowledged. Everything is torn down
 * by closeAllChannel, which the hang-up, timeout, failure and kick-out paths all end in. Engine
 * callbacks become RTSChannelStateObserver calls tagged TCP or AUDIO, session events go to typed
 * observer lists, and timers run on a main-looper Handler.
 */
package com.netease.nimlib.rts;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.avchat.util.RtcConfigParser;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.rts.internal.ChannelListener;
import com.netease.nimlib.rts.internal.RtsEngine;
import com.netease.nimlib.rts.internal.RtsEngineImpl;
import com.netease.nimlib.rts.internal.TunParams;
import com.netease.nimlib.rts.net.protocol.response.model.TunInfo;
import com.netease.nimlib.storage.dir.LogFactory;
import com.netease.nimlib.storage.dir.LogType;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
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
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.sdk.common.NRtcAudioFrame;
import com.netease.nrtc.sdk.common.NRtcVideoFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class RtsSession {
    private final String TAG = "Session";
    /**
     * Delay between keep-calling notifications, used by StartRequestCallback and
     * KeepCallingCallback when they post keepCallingTask.
     */
    final int KEEP_CALLING_DELAY_MS = 5000;
    /**
     * How long StartRequestCallback waits for a callee ack before outgoingTimeoutTask hangs up.
     */
    final int OUTGOING_TIMEOUT_MS = 40000;
    public final int INCOMING_TIMEOUT_MS = 40000;
    String localAccount;
    /**
     * Built on the main looper, so every timer task here runs on the main thread.
     */
    public Handler handler;
    /**
     * Null when no session is bound; closeAllChannel clears it, and several methods check it
     * through checkSession first.
     */
    ChatInfo sessionInfo;
    /**
     * Two-way index between peer uids and accounts. setChatInfo fills it from the session's
     * accountUidMap, and closeAllChannel removes that session's entries. The engines report uids,
     * which this map turns back into accounts for logs and tunnel data.
     */
    Map<Long, String> accountByUid = new HashMap(3);
    Map<String, Long> uidByAccount = new HashMap(3);
    /**
     * While set, hangUp aborts this request instead of sending hang up; StartRequestCallback
     * clears it on every outcome.
     */
    AbortableFuture<ChatInfo> pendingRequest;
    /**
     * Read by hangUp to choose between reject and hang up; reset by closeAllChannel.
     */
    public boolean incoming = false;
    /**
     * May be null; then the recording flags are left unset in both engines' start parameters.
     */
    RTSOptions options;
    List<RTSChannelStateObserver> channelStateObservers = new ArrayList(1);
    List<Observer<RTSCalleeAckEvent>> calleeAckObservers = new ArrayList();
    List<Observer<RTSOnlineAckEvent>> onlineAckObservers = new ArrayList();
    List<Observer<RTSCommonEvent>> commonEventObservers = new ArrayList();
    List<Observer<RTSControlEvent>> controlObservers = new ArrayList();
    List<Observer<RTSTimeOutEvent>> timeoutObservers = new ArrayList();
    List<Observer<RTSTunData>> tunDataObservers = new ArrayList();
    /**
     * One instance reused across starts; startRtcEngine overwrites its fields each time.
     */
    private RtcConfig rtcConfig = new RtcConfig();
    IRtcEngine rtcEngine;
    /**
     * Set in onCallEstablished after the pending states are applied; closeAllChannel resets it to
     * false.
     */
    boolean rtcEstablished = false;
    // -1 means nothing pending; otherwise applied (1 = on) once the RTC call is established
    byte pendingSpeakerState = -1;
    byte pendingMuteState = -1;
    private TunParams rtsConfig;
    RtsEngine rtsEngine;
    /**
     * Both are registered by StartRequestCallback on success and unregistered by closeAllChannel.
     */
    public Observer<ChannelEvent> callEventObserver = new CallEventObserver(this);
    public Observer<StatusCode> statusObserver = new StatusObserver(this);
    /**
     * hangUp(null) runs first, so the session is closed before timeout observers hear of it; with
     * no session, hangUp only logs.
     */
    Runnable outgoingTimeoutTask = new Runnable() {
        public final void run() {
            RtsSession.this.hangUp(null);
            RtsSession.notifyObservers(RtsSession.this.timeoutObservers, RTSTimeOutEvent.OUTGOING_TIMEOUT);
            Logger.i("Session", "outgoing timeout");
        }
    };
    Runnable keepCallingTask = new Runnable() {
        public final void run() {
            // Removing itself first leaves at most one copy queued, even if the task was posted
            // twice.
            RtsSession.this.handler.removeCallbacks(RtsSession.this.keepCallingTask);
            // With no session or no accounts left to notify, the loop ends here; otherwise the
            // reply handler reposts this task.
            if (RtsSession.this.sessionInfo != null && RtsSession.this.sessionInfo.keepCallingAccounts != null && !RtsSession.this.sessionInfo.keepCallingAccounts.isEmpty()) {
                NIMClient.getService(RtsService.class).sendKeepCallingNotifyToIOS(RtsSession.this.sessionInfo).setCallback(new KeepCallingCallback(RtsSession.this));
            }
        }
    };
    /**
     * Unlike hangUp on an unanswered incoming call, this only closes locally and sends no reject.
     */
    public Runnable incomingTimeoutTask = new Runnable() {
        // Closing before notifying means timeout observers find the session already cleared.
        public final void run() {
            RtsSession.this.closeAllChannel();
            RtsSession.notifyObservers(RtsSession.this.timeoutObservers, RTSTimeOutEvent.INCOMING_TIMEOUT);
            Logger.i("Session", "incoming timeout");
        }
    };
    /**
     * Callbacks of the TCP tunnel engine, each relayed to channelStateObservers tagged as TCP.
     */
    private ChannelListener tcpListener = new ChannelListener() {
        public final void onConnected() {
            Logger.i("Session", "rts onConnected success");
        }

        public final void onConnectError(int code) {
            Logger.error("Session", "rts onConnectError, code=" + code);

            RTSChannelStateObserver observer;
            // Reports 0 as the channel id once the session has been cleared, e.g. when the error
            // arrives after closeAllChannel.
            for (Iterator iterator = RtsSession.this.channelStateObservers.iterator(); iterator.hasNext(); observer.onConnectResult(RTSTunType.TCP, RtsSession.this.sessionInfo == null ? 0L : RtsSession.this.sessionInfo.channelId, code)) {
                observer = (RTSChannelStateObserver) iterator.next();
            }

        }

        public final void onAuthResult(int code, String recordInfo) {
            Logger.i("Session", "rts onAuthResult, code=" + code);
            // Only code 200 is reported, together with the record info; any other auth code is
            // logged and no observer hears of it.
            if (code == 200) {
                Iterator iterator = RtsSession.this.channelStateObservers.iterator();

                while (iterator.hasNext()) {
                    RTSChannelStateObserver observer;
                    (observer = (RTSChannelStateObserver) iterator.next()).onConnectResult(RTSTunType.TCP, RtsSession.this.sessionInfo == null ? 0L : RtsSession.this.sessionInfo.channelId, code);
                    observer.onRecordInfo(RTSTunType.TCP, recordInfo);
                }
            }

        }

        // A peer joining the tunnel is what marks the TCP channel established.
        public final void onUserJoin(long uid) {
            Logger.i("Session", "rts onUserJoin, id=" + uid);
            Iterator iterator = RtsSession.this.channelStateObservers.iterator();

            while (iterator.hasNext()) {
                RTSChannelStateObserver observer = (RTSChannelStateObserver) iterator.next();
                observer.onChannelEstablished(RTSTunType.TCP);
            }

        }

        // A peer leaving is reported the same way as losing the server: onDisconnectServer for
        // TCP.
        public final void onUserLeave(long uid, int event) {
            String account = RtsSession.this.accountByUid.get(uid);
            Logger.i("Session", "rts onUserLeave, account=" + account + ", event=" + event);

            RTSChannelStateObserver observer;
            for (Iterator iterator = RtsSession.this.channelStateObservers.iterator(); iterator.hasNext(); observer.onDisconnectServer(RTSTunType.TCP)) {
                observer = (RTSChannelStateObserver) iterator.next();
            }

        }

        public final void onDisconnectServer() {
            Logger.error("Session", "rts onDisconnectServer");

            RTSChannelStateObserver observer;
            for (Iterator iterator = RtsSession.this.channelStateObservers.iterator(); iterator.hasNext(); observer.onDisconnectServer(RTSTunType.TCP)) {
                observer = (RTSChannelStateObserver) iterator.next();
            }

        }

        // The sender's account comes from accountByUid and is null for a uid not in the session
        // map.
        public final void onReceiveData(byte[] data, int length, long uid) {
            String account;
            account = RtsSession.this.accountByUid.get(uid);
            // The tunnel data object is built only when someone listens.
            if (RtsSession.this.tunDataObservers.size() > 0) {
                RTSTunData tunData = new RTSTunData(account, RTSTunType.TCP, RtsSession.this.localAccount, data, length);
                RtsSession.notifyObservers(RtsSession.this.tunDataObservers, tunData);
            }

        }
    };
    /**
     * Callbacks of the audio engine, relayed to channelStateObservers tagged as AUDIO; many are
     * empty and a few only log.
     */
    private IRtcEventHandler rtcEventHandler = new IRtcEventHandler() {
        // Unlike the TCP auth handler, any code is reported here, not only success.
        public final void onJoinedChannel(int code, String recordInfo, String otherInfo) {
            Logger.i("Session", "rtc onConnectedServer, code=" + code);
            Iterator iterator = RtsSession.this.channelStateObservers.iterator();

            while (iterator.hasNext()) {
                RTSChannelStateObserver observer;
                (observer = (RTSChannelStateObserver) iterator.next()).onConnectResult(RTSTunType.AUDIO, RtsSession.this.sessionInfo == null ? 0L : RtsSession.this.sessionInfo.channelId, code);
                observer.onRecordInfo(RTSTunType.AUDIO, recordInfo);
            }

        }

        public final void onDisconnectServer() {
        }

        // Leaving the channel, not onDisconnectServer, is what reports the audio disconnect.
        public final void onLeaveChannel() {
            Logger.error("Session", "rtc onDisconnectServer");

            RTSChannelStateObserver observer;
            for (Iterator iterator = RtsSession.this.channelStateObservers.iterator(); iterator.hasNext(); observer.onDisconnectServer(RTSTunType.AUDIO)) {
                observer = (RTSChannelStateObserver) iterator.next();
            }

        }

        public final void onFirstVideoFrameRendered(long uid) {
        }

        public final void onFirstVideoFrameAvailable(long uid) {
        }

        public final void onUserJoined(long uid) {
            Logger.i("Session", "rtc onUserJoin, id=" + uid);
        }

        public final void onUserLeave(long uid, int event) {
            String account = RtsSession.this.accountByUid.get(uid);
            Logger.i("Session", "rtc onUserLeave, account=" + account + ", event=" + event);
        }

        public final void onNetworkQuality(long uid, int quality) {
            Logger.i("Session", "rtc onNetworkStatusChange " + quality);

            RTSChannelStateObserver observer;
            for (Iterator iterator = RtsSession.this.channelStateObservers.iterator(); iterator.hasNext(); observer.onNetworkStatusChange(RTSTunType.AUDIO, quality)) {
                observer = (RTSChannelStateObserver) iterator.next();
            }

        }

        // Observers are told first, then queued mute and speaker states are applied to the live
        // engine, and only after that is rtcEstablished set.
        public final void onCallEstablished() {
            Logger.i("Session", "rtc onCallEstablished");

            RTSChannelStateObserver observer;
            for (Iterator iterator = RtsSession.this.channelStateObservers.iterator(); iterator.hasNext(); observer.onChannelEstablished(RTSTunType.AUDIO)) {
                observer = (RTSChannelStateObserver) iterator.next();
            }

            // Example: pendingMuteState 1 mutes the local audio stream, 0 unmutes it, and -1
            // leaves it alone.
            if (RtsSession.this.pendingMuteState != -1) {
                RtsSession.this.rtcEngine.muteLocalAudioStream(RtsSession.this.pendingMuteState == 1);
                RtsSession.this.pendingMuteState = -1;
            }

            if (RtsSession.this.pendingSpeakerState != -1) {
                RtsSession.this.rtcEngine.setSpeaker(RtsSession.this.pendingSpeakerState == 1);
                RtsSession.this.pendingSpeakerState = -1;
            }

            RtsSession.this.rtcEstablished = true;
        }

        public final void onLocalRecordEnd(String[] files, int event) {
        }

        public final void onProtocolIncompatible(int status) {
            Logger.error("Session", "rtc onProtocolIncompatible " + status);
            Iterator iterator;
            RTSChannelStateObserver observer;
            // Status 0 becomes error 50 and every other status becomes error 51.
            if (status == 0) {
                for (iterator = RtsSession.this.channelStateObservers.iterator(); iterator.hasNext(); observer.onError(RTSTunType.AUDIO, 50)) {
                    observer = (RTSChannelStateObserver) iterator.next();
                }
            } else {
                for (iterator = RtsSession.this.channelStateObservers.iterator(); iterator.hasNext(); observer.onError(RTSTunType.AUDIO, 51)) {
                    observer = (RTSChannelStateObserver) iterator.next();
                }
            }

        }

        public final void onDeviceEvent(int code, String desc) {
            Logger.i("Session", "rtc onDeviceEvent－>" + code);
            // Only device events 3002 and 3003 are reported, both as error 1; other codes are only
            // logged.
            if (code == 3002 || code == 3003) {
                Iterator iterator = RtsSession.this.channelStateObservers.iterator();

                while (iterator.hasNext()) {
                    RTSChannelStateObserver observer;
                    (observer = (RTSChannelStateObserver) iterator.next()).onError(RTSTunType.AUDIO, 1);
                }
            }

        }

        public final void onVideoFpsReported(long uid, int fps) {
        }

        public final void onVideoFrameResolutionChanged(long uid, int width, int height, int rotate) {
        }

        public final void onVideoCapturerStarted(boolean success) {
        }

        public final void onVideoCapturerStopped() {
        }

        public final void onUserMuteAudio(long uid, boolean muted) {
        }

        public final void onUserMuteVideo(long uid, boolean muted) {
        }

        public final void onUserSwitchToAudio(long uid) {
        }

        public final void onUserSwitchToVideo(long uid) {
        }

        public final void onUserRecordStatusChange(long uid, boolean recording) {
        }

        public final void onConnectionTypeChanged(int type) {
        }

        public final void onTakeSnapshotResult(long uid, boolean success, String file) {
        }

        public final int onVideoFrameFilter(NRtcVideoFrame frame) {
            return 0;
        }

        public final int onAudioFrameFilter(NRtcAudioFrame frame) {
            return 0;
        }

        public final void onAudioOutputDeviceChanged(int device) {
        }

        public final void onReportSpeaker(int count, long[] uids, int[] volumes, int mixedVolume) {
        }

        public final void onStartLiveResult(int code) {
        }

        public final void onStopLiveResult(int code) {
        }
    };

    /**
     * Only stores the account and creates the Handler; no engine starts until startAllChannel.
     */
    public RtsSession(Context context, String localAccount) {
        this.handler = new Handler(context.getMainLooper());
        this.localAccount = localAccount;
    }

    /**
     * There are three paths. A start request still awaiting its response is aborted and the
     * session closed, and the callback is not invoked on that path. An incoming call whose engines
     * never started is rejected. Otherwise hang up is sent for the channel id and everything is
     * closed. With no session, the callback gets onFailed(-1).
     */
    public final void hangUp(RTSCallback<Void> callback) {
        if(this.pendingRequest != null) {
            Logger.i("Session", "hang up before session has response, now abort session and hang up automatically");
            this.pendingRequest.abort();
            this.pendingRequest = null;
            // No start callback follows an abort, so the session start registered is closed here.
            this.closeAllChannel();
        }else if (this.checkSession(callback, "current session info is null when invoke hang up")) {
            // Engines are created only in startAllChannel, so an incoming call with neither engine
            // still gets a reject rather than a hang up.
            boolean started = this.rtsEngine != null || this.rtcEngine != null;
            if (this.incoming && !started) {
                this.handler.removeCallbacks(this.incomingTimeoutTask);
                // closeAllChannel runs right after sending, without waiting for the reply, so the
                // session is gone whatever the server answers.
                NIMClient.getService(RtsService.class).reject(this.sessionInfo).setCallback(new ActionCallback(callback, "reject"));
                this.closeAllChannel();
            }else{
                NIMClient.getService(RtsService.class).hangUp(this.sessionInfo.channelId).setCallback(new ActionCallback(callback, "hang up"));
                this.closeAllChannel();
            }
        }
    }

    /**
     * Creates and starts the audio engine when AUDIO is among the tunnel types, then the TCP
     * engine when TCP is. Any engine already present is closed first, so a restart does not leave
     * an old one running. The result is false if either start fails or anything throws, including
     * a missing session. An engine that did start is left running, and closeAllChannel is what
     * stops it.
     */
    final boolean startAllChannel() {
        boolean startSuccess = true;

        try {
            if (this.sessionInfo.getTunTypes().contains(RTSTunType.AUDIO)) {
                this.closeRtc();
                this.rtcEngine = IRtcEngine.create(NimClient.getContext(), this.rtcEventHandler, LogFactory.getInstance().getPath(LogType.TYPE_LOG));
                if (!this.startRtcEngine()) {
                    startSuccess = false;
                    Logger.i("Session", "start rtc failed");
                } else {
                    Logger.i("Session", "start rtc success");
                }
            }

            if (this.hasTcpTun()) {
                this.closeRts();
                this.rtsEngine = new RtsEngineImpl(NimClient.getContext(), this.tcpListener, LogFactory.getInstance().getPath(LogType.TYPE_LOG));
                this.rtsConfig = this.getRtsConfig();
                // Missing TCP tunnel info gives a null config, which counts as a failed start
                // without calling the engine.
                boolean rtsStarted = this.rtsConfig != null;
                rtsStarted = rtsStarted && this.startRtsEngine();
                if (!rtsStarted) {
                    startSuccess = false;
                    Logger.i("Session", "start rts failed");
                } else {
                    Logger.i("Session", "start rts success");
                }
            }
        } catch (Exception e) {
            Logger.i("Session", "start all channel exception:" + e.getMessage());
            startSuccess = false;
        }

        Logger.i("Session", "start all channel" + startSuccess);
        return startSuccess;
    }

    /**
     * Tears down the whole session in a fixed order. It leaves SessionManager, cancels the three
     * timers and stops listening for events. It then stops both engines, drops this session's map
     * entries and resets the per-call flags. With no session bound, the map cleanup and flag reset
     * are skipped, so incoming keeps its value.
     */
    final void closeAllChannel() {
        SessionManager.getInstance().remove(this.localAccount);
        this.handler.removeCallbacks(this.incomingTimeoutTask);
        this.handler.removeCallbacks(this.outgoingTimeoutTask);
        this.handler.removeCallbacks(this.keepCallingTask);
        NIMClient.getService(ObserverService.class).observeEvent(this.callEventObserver, false);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(this.statusObserver, false);
        this.closeRtc();
        this.closeRts();
        Logger.i("Session", "closeAllChannel completed");
        if (this.sessionInfo != null) {
            long uid;
            // Only uids and accounts belonging to this session are removed from the two index
            // maps.
            for(Iterator uidIterator = this.sessionInfo.accountUidMap.values().iterator(); uidIterator.hasNext(); this.accountByUid.remove(uid)) {
                uid = (Long)uidIterator.next();
            }

            String account;
            for(Iterator accountIterator = this.sessionInfo.accountUidMap.keySet().iterator(); accountIterator.hasNext(); this.uidByAccount.remove(account)) {
                account = (String)accountIterator.next();
            }

            this.sessionInfo = null;
            this.incoming = false;
            this.rtcEstablished = false;
            this.pendingMuteState = -1;
            this.pendingSpeakerState = -1;
        }

        Logger.i("Session", "close session");
    }

    /**
     * Reads sessionInfo without a null check, so call it only with a session bound.
     */
    final boolean hasTcpTun() {
        return this.sessionInfo.getTunTypes().contains(RTSTunType.TCP);
    }

    final boolean hasUdpTun() {
        return this.sessionInfo.getTunTypes().contains(RTSTunType.UDP);
    }

    /**
     * Stops, then releases the engine and nulls the field, so a second call does nothing.
     */
    private void closeRts() {
        if (this.rtsEngine != null) {
            this.rtsEngine.stop();
            this.rtsEngine.release();
            this.rtsEngine = null;
            Logger.i("Session", "closeRTS completed");
        }
    }

    /**
     * Returns false without touching the engine when there is no session or no AUDIO tunnel info.
     * Otherwise it builds the join config from the session and that tunnel's turn and proxy
     * values. It also adds audio and net options parsed from the session's extended config.
     */
    private boolean startRtcEngine() {
        if (this.sessionInfo == null) {
            return false;
        } else {
            TunInfo tunInfo = this.sessionInfo.getTunInfo(RTSTunType.AUDIO);
            if (tunInfo == null) {
                return false;
            } else {
                RtcConfigParser optionalParams;
                (optionalParams = new RtcConfigParser()).parseConfig(this.sessionInfo.extendConfig);
                this.rtcConfig.audio_optional_param = optionalParams.audioOptions;
                this.rtcConfig.net_optional_param = optionalParams.netOptions;
                this.rtcConfig.rtc_type = 1;
                // The token is the decimal text of the channel id, e.g. channel 123456 gives the
                // bytes of "123456"; getRtsConfig derives the TCP token the same way.
                this.rtcConfig.encrypt_token = Long.toString(this.sessionInfo.channelId).getBytes();
                this.rtcConfig.channel = this.sessionInfo.channelId;
                this.rtcConfig.encrypt_type = 0;
                this.rtcConfig.user_type = 2;
                this.rtcConfig.peer_user_type = 2;
                this.rtcConfig.user_id = this.sessionInfo.uid;
                this.rtcConfig.turn = tunInfo.turn;
                this.rtcConfig.proxy = tunInfo.proxy;
                boolean result = false;
                RtcParameters rtcParameters;
                (rtcParameters = new RtcParameters()).setBoolean("key_session_multi_mode", false);
                rtcParameters.setInteger("key_session_multi_mode_user_role", 0);
                rtcParameters.setBoolean("key_audio_call_proximity", false);
                // Server audio recording is on only when the options ask for it and the parsed
                // config has recording enabled; with no options the key is not set.
                if (this.options != null) {
                    rtcParameters.setBoolean("key_server_audio_record", this.options.isRecordAudioTun() && optionalParams.recordEnabled);
                }

                // An IllegalArgumentException from either call leaves result false; the engine
                // stays assigned for closeRtc to dispose.
                try {
                    this.rtcEngine.setParameters(rtcParameters);
                    result = this.rtcEngine.joinChannel(this.rtcConfig);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                Logger.i("Session", "startRtcEngine " + result);
                return result;
            }
        }
    }

    /**
     * Leaves the channel before disposing, then nulls the field so hangUp sees the audio engine as
     * gone.
     */
    private void closeRtc() {
        if (this.rtcEngine != null) {
            this.rtcEngine.leaveChannel();
            this.rtcEngine.dispose();
            this.rtcEngine = null;
            Logger.i("Session", "closeRTC completed");
        }

    }

    /**
     * Binds the session and indexes every account and uid pair both ways; chatInfo must be
     * non-null with an account map. Entries for a uid or account already present are overwritten.
     */
    public final void setChatInfo(ChatInfo chatInfo) {
        this.sessionInfo = chatInfo;
        Iterator iterator = chatInfo.accountUidMap.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry entry;
            this.accountByUid.put((Long)(entry = (Map.Entry)iterator.next()).getValue(), (String)entry.getKey());
            this.uidByAccount.put((String)entry.getKey(), (Long)entry.getValue());
        }

    }

    /**
     * Returns whether a session is bound; when none is, the callback, if any, gets onFailed(-1)
     * and msg is logged as an error.
     */
    final <T> boolean checkSession(RTSCallback<T> callback, String msg) {
        boolean res = this.sessionInfo != null;
        if (!res) {
            notifyFailed(callback, -1);
            Logger.error("Session", msg);
        }

        return res;
    }

    /**
     * Times the start call in milliseconds for the log; rtsConfig must already be set.
     */
    private boolean startRtsEngine() {
        long sTime = System.currentTimeMillis();
        boolean result = this.rtsEngine.start(this.rtsConfig);
        long time = System.currentTimeMillis() - sTime;
        Logger.i("Session", "startRtsEngine " + result + ", using time =" + time);
        return result;
    }

    /**
     * Builds the TCP tunnel parameters from the session and its TCP tunnel info, or returns null
     * when either is missing. The uid is sent as decimal text, e.g. 42 becomes "42".
     */
    private TunParams getRtsConfig() {
        if (this.sessionInfo == null) {
            return null;
        } else {
            TunInfo tunInfo = this.sessionInfo.getTunInfo(RTSTunType.TCP);
            if (tunInfo == null) {
                return null;
            } else {
                TunParams config = new TunParams();
                config.uid = Long.toString(this.sessionInfo.uid);
                config.proxy = tunInfo.proxy;
                config.address = tunInfo.address;
                config.channelId = this.sessionInfo.channelId;
                config.token = Long.toString(this.sessionInfo.channelId).getBytes();
                config.encryptType = 0;
                if (this.options != null) {
                    config.record = this.options.isRecordTCPTun();
                }

                return config;
            }
        }
    }

    /**
     * A null callback makes this a no-op, which lets internal paths pass null.
     */
    static <T> void notifyFailed(RTSCallback<T> callback, int code) {
        if (callback != null) {
            callback.onFailed(code);
        }
    }

    /**
     * A null list or observer is ignored. Adding does not check for duplicates, so an observer
     * added twice is notified twice, and removing drops only the first copy.
     */
    static <T> void updateObserver(List<Observer<T>> observers, Observer<T> observer, boolean add) {
        if (observers != null && observer != null) {
            if (add) {
                observers.add(observer);
            } else {
                observers.remove(observer);
            }
        }
    }

    static <T> void notifyObservers(List<Observer<T>> observers, T r) {
        if (observers != null) {
            if (!observers.isEmpty()) {
                // Iterates a copy so an observer can register or unregister during onEvent without
                // breaking the loop.
                ArrayList<Observer<T>> cloneObservers = new ArrayList<Observer<T>>(observers.size());
                cloneObservers.addAll(observers);
                for(Observer<T> observer : cloneObservers) {
                    observer.onEvent(r);

                }
            }
        }
    }

    /**
     * Adapts a server request result to the caller's RTSCallback<Void>. Failure and exception are
     * forwarded, success always passes null, and a non-empty tag turns on logging of the outcome.
     */
    final class ActionCallback implements RequestCallback {
        private RTSCallback<Void> callback;
        private String tag;

        public ActionCallback(RTSCallback<Void> callback, String tag) {
            this.callback = callback;
            this.tag = tag;
        }

        public final void onFailed(int code) {
            RtsSession.notifyFailed(this.callback, code);
            if (!TextUtils.isEmpty(this.tag)) {
                Logger.error("Session", this.tag + " failed, code=" + code);
            }

        }

        public final void onException(Throwable exception) {
            if (this.callback != null) {
                this.callback.onException(exception);
            }

            if (!TextUtils.isEmpty(this.tag)) {
                Logger.i("Session", this.tag + " throws exception, e=" + exception.getMessage());
            }
        }

        public final void onSuccess(Object param) {
            if (this.callback != null) {
                this.callback.onSuccess(null);
            }

            if (!TextUtils.isEmpty(this.tag)) {
                Logger.i("Session", this.tag + " success");
            }
        }
    }
}
