/*
 * Runs one audio/video call or room at a time by combining signaling requests, server
 * notifications and an RTC engine. An outgoing call goes from call, to the callee's ack in
 * calleeAckObserver, to startEngine. A received call goes from accept to startEngine, and a room
 * goes from joinRoom straight to startEngine, which joins the engine channel through
 * joinRtcChannel. The shared state (session, rtcEngine, accountToUid, pendingUids and the call
 * flags) is torn down by closeSession, which hang-ups, leaving a room, peer notifications,
 * timeouts, kick-out, busy and a failed channel join all reach. Timers are Runnables on a
 * main-looper Handler, and engine events keyed by numeric uid are turned into accounts before they
 * reach state observers.
 */
package com.netease.nimlib.avchat;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.avchat.CallStates.CallState;
import com.netease.nimlib.avchat.util.RtcConfigParser;
import com.netease.nimlib.avchat.util.SdkVersion;
import com.netease.nimlib.storage.dir.LogFactory;
import com.netease.nimlib.storage.dir.LogType;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatControlCommand;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatTimeOutEvent;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatOptionalConfig;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoRender;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcVideoCanvasConfig;
import com.netease.nrtc.sdk.common.NRtcAudioFrame;
import com.netease.nrtc.sdk.common.NRtcVideoFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>
 * avchat manager
 */
public final class AVChatManagerImpl extends AVChatManager {

    private final String LOG_TAG = "AVChatManager";
    private final int KEEP_CALLING_INTERVAL_MS = 5000; //持续呼叫间隔
    /**
     * How long an outgoing call may wait for the callee's answer after the call request succeeded;
     * outgoingTimeoutTask then hangs up.
     */
    private final int OUTGOING_TIMEOUT_MS = 45000;
    public final int INCOMING_TIMEOUT_MS = 45000;
    /**
     * How long the link may stay down after the first NET_BROKEN or UNLOGIN status before
     * netBrokenTask ends the call; a LOGINED status within these 30 s cancels it.
     */
    private final int NET_BROKEN_TIMEOUT_MS = 30000;

    /**
     * Built on the main looper in the constructor, so every timer task posted here runs on the
     * main thread, and so does the phone-state registration.
     */
    public Handler mainHandler;

    /**
     * The one current call or room; null means idle. In this class it is set only by setSession
     * and cleared only by closeSession, and most methods test it first through checkSession.
     */
    public ChatSession session;
    /**
     * Every chat id passed to setSession is added here; closeSession does not clear this set.
     */
    public Set<Long> chatIds;

    /**
     * Maps each account to its engine uid. Engine events arrive with uids and are reported by
     * account, so a uid missing here drops or defers the event. Filled from the session and from
     * uid-mapping notifications, cleared by closeSession.
     */
    private Map<String, Long> accountToUid = new ConcurrentHashMap<>();
    private AVChatOptionalConfig optionalConfig = new AVChatOptionalConfig(); //会话级别的可选配置

    /**
     * False from the first link-loss status until LOGINED; netBrokenTask closes the session only
     * while it is still false, and closeSession sets it back to true.
     */
    private boolean netConnected = true;

    /**
     * Set by the engine's onCallEstablished; hangUp reads it together with incoming to choose
     * between reject and hang-up.
     */
    public boolean callEstablished = false;
    /**
     * True marks the current session as a received call; call and joinRoom set it false and
     * closeSession resets it.
     */
    public boolean incoming = false;

    /**
     * Selects room rules: accept, hangUp and the mode-switch methods refuse a room session,
     * leaveRoom refuses a one-to-one session, and the engine receives it as
     * key_session_multi_mode. closeSession does not reset it.
     */
    public boolean multiSession = false; //多人模式

    /**
     * The call or join request still in flight; it is non-null only until its reply arrives or
     * hangUp or leaveRoom aborts it.
     */
    AbortableFuture<ChatSession> pendingFuture;

    public CallState callState = CallState.IDLE; //拨打状态
    //音视频信令状态变化观察者
    public List<Observer<AVChatData>> incomingCallObservers = new ArrayList<>(1);
    //音视频状态变化观察者
    private List<AVChatStateObserver> stateObservers = new CopyOnWriteArrayList<>();
    //接收到被叫方确认通知观察者(CALLEE_ACK)
    List<Observer<AVChatCalleeAckEvent>> calleeAckObservers = new ArrayList<>(1);
    //接收多端在线设备应答观察者(ONLINE_CALLEE_CLIENT_ACK)
    List<Observer<AVChatOnlineAckEvent>> onlineAckObservers = new ArrayList<>(1);
    //接收到通话挂断通知观察者(BYE)
    List<Observer<AVChatCommonEvent>> hangUpObservers = new ArrayList<>(1);
    //接收到点对点通话控制指令观察者
    List<Observer<AVChatControlEvent>> controlObservers = new ArrayList<>(1);

    /**
     * Receives OUTGOING_TIMEOUT, INCOMING_TIMEOUT and NET_BROKEN_TIMEOUT from the three timer
     * tasks below.
     */
    private List<Observer<AVChatTimeOutEvent>> timeoutObservers = new ArrayList<>(1); //超时事件观察者
    /**
     * Receives the integer outcome of the automatic hang-up that a phone call triggers, as
     * produced by LocalCallCallback.
     */
    private List<Observer<Integer>> localPhoneObservers = new ArrayList<>(1);
    /**
     * One config object reused for every join; joinRtcChannel overwrites each field it uses before
     * each joinChannel call.
     */
    private RtcConfig rtcConfig = new RtcConfig();
    /**
     * Exists only between startEngine and closeRtcEngine. Most engine-facing methods do nothing,
     * or return false or null, while it is null, but setParameters throws.
     */
    IRtcEngine rtcEngine; //引擎
    /**
     * Uids the engine reported as joined that have no known account yet; their join events wait
     * here until uidMappingObserver resolves them. A Vector, whose methods are synchronized.
     */
    List<Long> pendingUids = new Vector<>();
    /**
     * Wrappers reused for every filtered frame, so a filter observer that keeps one past its call
     * later sees another frame's fields.
     */
    private AVChatVideoFrame videoFrame;
    private AVChatAudioFrame audioFrame;

    /**
     * The context serves only for its main looper and the telephony service; chatIds starts empty.
     */
    public AVChatManagerImpl(final Context context) {
        mainHandler = new Handler(context.getMainLooper());
        chatIds = new HashSet<>();
        // The phone-state listener calls back on the looper it is made on: the main one.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listenToPhoneState(context);
            }
        });
    }

    /**
     * Keeps callState as the phone's own call state. When the phone rings or goes off-hook during
     * a call, the call is hung up and the local-phone observers get the outcome.
     */
    private void listenToPhoneState(Context context) {
        try {
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    // Any state other than ringing or off-hook, an unknown value included, maps to
                    // IDLE.
                    callState = state == TelephonyManager.CALL_STATE_RINGING ? CallState.RINGING
                            : state == TelephonyManager.CALL_STATE_OFFHOOK ? CallState.OFFHOOK : CallState.IDLE;
                    if (callState != CallState.IDLE && session != null) {
                        // With LocalCallCallback(3) the local-phone observers get 3 on a
                        // successful hang-up, -3 on failure and 0 on an exception. If the call
                        // request is still pending, hangUp only aborts it and this callback is
                        // never called.
                        hangUp(new LocalCallCallback(3));
                    }
                }
            }, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            // From API 31 on, the call state needs READ_PHONE_STATE; without it callState stays IDLE.
            Logger.w(LOG_TAG, "phone state not available: " + e.getMessage());
        }
    }

    /**
     * Starts an outgoing one-to-one call. No engine runs yet: the engine starts only when
     * calleeAckObserver sees the callee agree. The callback gets -10 below API 14, otherwise the
     * request's own result.
     */
    @Override
    public void call(final String account, final AVChatType callType, AVChatOptionalConfig optionalConfig,
                     AVChatNotifyOption notifyOption, final AVChatCallback<AVChatData> callback) {
        Logger.i(LOG_TAG, "call");
        if (!SdkVersion.isAtLeastApi14()) {
            notifyFailed(callback, -10);
            return;
        }

        // Stored as given, null included; with null, joinRtcChannel sets none of the optional
        // engine parameters.
        this.optionalConfig = optionalConfig;
        incoming = false;
        multiSession = false;
        // Kept in a field so that hangUp can abort the request before its reply arrives.
        pendingFuture = NIMClient.getService(ChatCallService.class).call(account, callType, notifyOption);
        pendingFuture.setCallback(new RequestCallback<ChatSession>() {

            @Override
            public void onSuccess(ChatSession param) {
                // An aborted call gets a null session: hangUp has already cleared pendingFuture, and
                // the server's chat is hung up.
                if (param == null) {
                    return;
                }
                pendingFuture = null;
                param.chatType = callType;
                param.account = account;
                // setSession must run before the keep-calling task and the notification observers
                // below, since all of them read session.
                setSession(param);
                if (session.uids != null && session.uids.size() > 0) {
                    // Keep-calling starts only when the reply carries device uids to notify again;
                    // keepCallingTask then repeats every 5 s while any remain.
                    mainHandler.postDelayed(keepCallingTask, KEEP_CALLING_INTERVAL_MS);
                }
                // Registered for this call only: closeSession unregisters them, and
                // calleeAckObserver also removes itself after the first matching ack.
                NIMClient.getService(ChatNotificationService.class).observeCalleeAckNotification(calleeAckObserver, true);
                NIMClient.getService(ChatNotificationService.class).observeHangUpNotification(hangUpObserver, true);
                NIMClient.getService(ChatNotificationService.class).observeControlNotification(controlObserver, true);

                NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, true);
                // Armed only once the reply has arrived, so the 45 s count from this reply and not
                // from the start of call.
                mainHandler.postDelayed(outgoingTimeoutTask, OUTGOING_TIMEOUT_MS);
                notifySuccess(callback, param);
                Logger.i(LOG_TAG, "call success");
            }

            @Override
            public void onFailed(int code) {
                pendingFuture = null;
                notifyFailed(callback, code);
                Logger.i(LOG_TAG, "call failed " + code);
            }

            @Override
            public void onException(Throwable exception) {
                pendingFuture = null;
                notifyException(callback, exception);
            }
        });
    }

    /**
     * Answers the current received one-to-one call and starts the engine once the server confirms.
     * The callback gets -1 when there is no session or the engine cannot start; otherwise it gets
     * the request's own result.
     */
    @Override
    public void accept(AVChatOptionalConfig optionalConfig, final AVChatCallback<Void> callback) {
        Logger.i(LOG_TAG, "accept");
        // Cancelled before any check, so the incoming timeout cannot close the session while the
        // accept request is in flight, even when accept then fails its checks.
        mainHandler.removeCallbacks(incomingTimeoutTask);
        if (!checkSession(callback, "current chat info is null when invoke accept")) {
            return;
        }

        if (multiSession) {
            notifyException(callback, new RuntimeException("accept don't work in multi user session!"));
            return;
        }

        this.optionalConfig = optionalConfig;

        NIMClient.getService(ChatCallService.class).accept(session).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                // Checked again because a hang-up, kick-out or timeout may have closed the session
                // while the request was pending.
                if (!checkSession(callback, "current chat info is null when accept request has response")) {
                    return;
                }
                // On the answering side only control and online-status notifications are
                // registered here; no hang-up observer is registered in this method.
                NIMClient.getService(ChatNotificationService.class).observeControlNotification(controlObserver, true);
                NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, true);

                // Gives -1 to the callback when the engine could not be created or could not join
                // the channel.
                boolean startOK = startEngine();
                Logger.i(LOG_TAG, "startEngine " + startOK);
                if (startOK) {
                    notifySuccess(callback, param);
                    Logger.i(LOG_TAG, "accept success");
                } else {
                    notifyFailed(callback, -1);
                    Logger.i(LOG_TAG, "accept failed");
                }
            }

            @Override
            public void onFailed(int code) {
                // A refused or failed accept ends the call locally: closeSession removes the
                // timers, observers and engine.
                closeSession();
                notifyFailed(callback, code);
                Logger.i(LOG_TAG, "accept failed " + code);
            }

            @Override
            public void onException(Throwable exception) {
                closeSession();
                notifyException(callback, exception);
                Logger.i(LOG_TAG, "accept exception " + exception.getMessage());
            }
        });
    }

    @Override
    public void hangUp(final AVChatCallback<Void> callback) {
        Logger.i(LOG_TAG, "hangUp");

        // While the call request is still pending there is no session to hang up, so the request
        // is aborted (the reply then hangs up the server's chat) and the callback is not called.
        if (pendingFuture != null && !multiSession) {
            Logger.i(LOG_TAG, "hang up before call has response, now abort call and hang up automatically");
            pendingFuture.abort();
            pendingFuture = null;
            return;
        }
        // With no session and no pending request the callback gets -1.
        if (!checkSession(callback, "current chat info is null when invoke hang up")) {
            return;
        }
        if (multiSession) {
            notifyException(callback, new RuntimeException("hangUp don't work in multi user session!"));
            return;
        }

        // 未接通/会话未建立,回复挂断
        if (incoming && !callEstablished) {
            mainHandler.removeCallbacks(incomingTimeoutTask);
            // Both branches read session here, before closeSession below sets it to null; reject
            // sends the whole session while hang-up needs only the chat id.
            NIMClient.getService(ChatCallService.class).reject(session).setCallback(new LoggingRequestCallback(callback, "reject"));
        } else {
            // 挂断
            NIMClient.getService(ChatCallService.class).hangUp(session.getChatId()).setCallback(new LoggingRequestCallback(callback, "hang up"));
        }
        // Closes locally at once, without waiting for the server's reply; the callback fires later
        // through LoggingRequestCallback.
        closeSession();
    }

    @Override
    public void createRoom(String name, String extension, final AVChatCallback<AVChatChannelInfo> callback) {
        Logger.i(LOG_TAG, "createRoom");
        if (!SdkVersion.isAtLeastApi14()) {
            notifyFailed(callback, -10);
            return;
        }

        NIMClient.getService(ChatCallService.class).createChannelByName(name, extension)
                .setCallback(new RequestCallback<ChannelInfoImpl>() {
                    @Override
                    public void onSuccess(ChannelInfoImpl param) {
                        notifySuccess(callback, param);
                    }

                    @Override
                    public void onFailed(int code) {
                        notifyFailed(callback, code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        notifyException(callback, exception);
                    }
                });
    }

    /**
     * Joins a named room. Unlike call there is no callee step, so the engine starts as soon as the
     * join reply sets the session. The callback gets -10 below API 14 and -1 when the engine
     * fails, or else the request's own result.
     */
    @Override
    public void joinRoom(final String name, final AVChatType callType,
            AVChatOptionalConfig optionalConfig, final AVChatCallback<AVChatData> callback) {
        Logger.i(LOG_TAG, "joinRoom");

        if (!SdkVersion.isAtLeastApi14()) {
            notifyFailed(callback, -10);
            return;
        }

        // A null config becomes the defaults here, unlike in call, and live() of this config is
        // read by the join request on the next line.
        this.optionalConfig = optionalConfig == null ? new AVChatOptionalConfig() : optionalConfig;
        incoming = false;
        multiSession = true;
        pendingFuture = NIMClient.getService(ChatCallService.class)
                .joinChannelByName(name, this.optionalConfig.live());

        pendingFuture.setCallback(new RequestCallback<ChatSession>() {
            @Override
            public void onSuccess(ChatSession param) {
                pendingFuture = null;
                param.chatType = callType;
                param.channelName = name;
                setSession(param);

                // Uid-mapping notifications fill accountToUid for members whose uids the engine
                // reports; callee-ack, hang-up and control notifications are not registered for
                // rooms.
                NIMClient.getService(ChatNotificationService.class).
                        observeUserAccountUidMappingNotification(uidMappingObserver, true);
                NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, true);
                boolean start = startEngine();
                if (start) {
                    notifySuccess(callback, param);
                    Logger.i(LOG_TAG, "call success");
                } else {
                    notifyFailed(callback, -1);
                    Logger.i(LOG_TAG, "call failed");
                }
            }

            @Override
            public void onFailed(int code) {
                pendingFuture = null;
                notifyFailed(callback, code);
                Logger.i(LOG_TAG, "call failed " + code);
            }

            @Override
            public void onException(Throwable exception) {
                pendingFuture = null;
                notifyException(callback, exception);
            }
        });
    }

    @Override
    public void leaveRoom(AVChatCallback<Void> callback) {
        Logger.i(LOG_TAG, "leaveRoom");
        if (!checkSession(callback, "current chat info is null when invoke hang up")) {
            return;
        }

        if (!multiSession) {
            notifyException(callback, new RuntimeException("leaveChannel only work in multi user session!"));
            return;
        }

        if (pendingFuture != null) {
            Logger.i(LOG_TAG, "hang up before call has response, now abort call and hang up automatically");
            pendingFuture.abort();
            pendingFuture = null;
        }

        closeSession();
        notifySuccess(callback, null);
    }

    @Override
    public void setParameters(AVChatParameters parameters) {
        if (rtcEngine != null) {
            rtcEngine.setParameters(parameters.getParameters());
        } else {
            throw new RuntimeException("NRTC not running");
        }
    }

    @Override
    public AVChatParameters getParameters(AVChatParameters chatParameters) {
        AVChatParameters parameters = null;
        if (rtcEngine != null) {
            parameters = new AVChatParameters();
            RtcParameters rtcParameters = rtcEngine.getParameters(chatParameters == null ? null : chatParameters.getParameters());
            parameters.setParameters(rtcParameters);
        }

        return parameters;
    }

    @Override
    public boolean startLocalRecord() {
        boolean result = false;
        if (checkSession(null, "current chat info is null when invoke startLocalRecord")) {
            if (rtcEngine != null) {
                result = rtcEngine.startLocalRecording();
            }
        }

        if (result) {
            NIMClient.getService(ChatCallService.class).sendControlCommand(session.getChatId(),
                    AVChatControlCommand.NOTIFY_RECORD_START);
        }

        return result;
    }

    @Override
    public boolean stopLocalRecord() {
        boolean result = false;
        if (checkSession(null, "current chat info is null when invoke stopLocalRecord")) {
            if (rtcEngine != null) {
                if (rtcEngine.isLocalRecording()) {
                    rtcEngine.stopLocalRecording();
                    result = true;
                }
            }
        }

        if (result) {
            NIMClient.getService(ChatCallService.class).sendControlCommand(session.getChatId(),
                    AVChatControlCommand.NOTIFY_RECORD_STOP);
        }

        return result;
    }

    @Override
    public boolean isLocalRecording() {
        boolean result = false;
        if (checkSession(null, "current chat info is null when invoke isLocalRecording")) {
            if (rtcEngine != null) {
                result = rtcEngine.isLocalRecording();
            }
        }

        return result;
    }

    @Override
    public void muteLocalAudio(boolean mute) {
        if (!checkSession(null, "current chat info is null when invoke muteLocalAudio")) {
            return;
        }

        if (rtcEngine != null) {
            rtcEngine.muteLocalAudioStream(mute);
            NIMClient.getService(ChatCallService.class).sendControlCommand(session.getChatId(),
                    mute ? AVChatControlCommand.NOTIFY_AUDIO_OFF : AVChatControlCommand.NOTIFY_AUDIO_ON)
                    .setCallback(new LoggingRequestCallback(null, "mute local audio " + (mute ? "on" : "off")));
        }
    }

    @Override
    public void muteLocalVideo(final boolean mute) {
        if (!checkSession(null, "current chat info is null when invoke muteLocalVideo")) {
            return;
        }

        if (rtcEngine != null) {
            rtcEngine.muteLocalVideoStream(mute);
            NIMClient.getService(ChatCallService.class).sendControlCommand(session.getChatId(),
                    mute ? AVChatControlCommand.NOTIFY_VIDEO_OFF : AVChatControlCommand.NOTIFY_VIDEO_ON)
                    .setCallback(new LoggingRequestCallback(null, "mute local video " + (mute ? "on" : "off")));
        }
    }

    @Override
    public void requestSwitchToVideo(AVChatCallback<Void> callback) {
        if (!checkSession(callback, "current chat info is null when invoke requestSwitchToVideo")) {
            return;
        }
        if (multiSession) {
            notifyException(callback, new RuntimeException("multi user session not support switch mode!"));
            return;
        }

        NIMClient.getService(ChatCallService.class).sendControlCommand(session.getChatId(),
                AVChatControlCommand.SWITCH_AUDIO_TO_VIDEO)
                .setCallback(new LoggingRequestCallback(callback, "request switch to video"));
    }

    @Override
    public void requestSwitchToAudio(final AVChatCallback<Void> callback) {
        if (!checkSession(callback, "current chat info is null when invoke requestSwitchToAudio")) {
            return;
        }
        if (multiSession) {
            notifyException(callback, new RuntimeException("multi user session not support switch mode!"));
            return;
        }

        NIMClient.getService(ChatCallService.class)
                .sendControlCommand(session.getChatId(),
                        AVChatControlCommand.SWITCH_VIDEO_TO_AUDIO)
                .setCallback(new RequestCallback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        switchVideoMode(false);
                        notifySuccess(callback, param);
                        Logger.i(LOG_TAG, "send switch to audio request success");
                    }

                    @Override
                    public void onFailed(int code) {
                        notifyFailed(callback, code);
                        Logger.i(LOG_TAG, "send switch to audio request failed, code=" + code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        notifyException(callback, exception);
                        Logger.i(LOG_TAG, "send switch to audio request throws exception, e="
                                + exception.getMessage());
                    }
                });
    }

    @Override
    public void ackSwitchToVideo(final boolean agree, final AVChatCallback<Void> callback) {
        if (!checkSession(callback, "current chat info is null when invoke ackSwitchToVideo")) {
            return;
        }
        if (multiSession) {
            notifyException(callback, new RuntimeException("multi user session not support switch mode!"));
            return;
        }

        NIMClient.getService(ChatCallService.class).sendControlCommand(session.getChatId(),
                agree ? AVChatControlCommand.SWITCH_AUDIO_TO_VIDEO_AGREE : AVChatControlCommand.SWITCH_AUDIO_TO_VIDEO_REJECT)
                .setCallback(new RequestCallback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        if (agree) {
                            switchVideoMode(true);
                        }
                        notifySuccess(callback, param);
                    }

                    @Override
                    public void onFailed(int code) {
                        notifyFailed(callback, code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        notifyException(callback, exception);
                    }
                });
    }

    /**
     * Replaces any running engine, so at most one exists, and then joins the channel of the
     * current session. Returns false when creation throws or the join fails; the caller decides
     * whether to close the session.
     */
    final boolean startEngine() {
        closeRtcEngine();

        try {
            // Engine events go to rtcEventHandler, and the engine writes its logs under the log
            // directory.
            rtcEngine = IRtcEngine.create(NimClient.getContext(), rtcEventHandler, LogFactory.getInstance().getPath(LogType.TYPE_LOG));
        } catch (Exception e) {
            Logger.w(LOG_TAG, "rtcEngine create throw exception, e=" + e.getMessage());
            return false;
        }
        return joinRtcChannel();
    }

    @Override
    public boolean enableAudienceRole(boolean audienceRole) {
        boolean result = false;
        if (!checkSession(null, "current chat info is null when invoke enableAudienceRole")) {
            return false;
        }

        if (rtcEngine != null) {
            result = rtcEngine.setRole(audienceRole ? 1 : 0);
        }

        return result;
    }

    @Override
    public boolean isAudienceRole() {
        boolean result = false;
        if (!checkSession(null, "current chat info is null when invoke isAudienceRole")) {
            return false;
        }

        if (rtcEngine != null) {
            result = rtcEngine.getRole() == 1;
        }

        return result;
    }

    @Override
    public boolean isLocalAudioMuted() {
        boolean result = false;
        if (!checkSession(null, "current chat info is null when invoke isLocalAudioMuted")) {
            return false;
        }
        if (rtcEngine != null) {
            result = rtcEngine.localAudioStreamMuted();
        }

        return result;
    }

    @Override
    public boolean isLocalVideoMuted() {
        boolean result = false;
        if (!checkSession(null, "current chat info is null when invoke isLocalVideoMuted")) {
            return false;
        }

        if (rtcEngine != null) {
            result = rtcEngine.localVideoStreamMuted();
        }

        return result;
    }

    @Override
    public void setSpeaker(boolean enable) {
        if (rtcEngine == null) {
            return;
        }
        rtcEngine.setSpeaker(enable);
    }

    @Override
    public boolean speakerEnabled() {
        if (rtcEngine == null) {
            return false;
        }
        return rtcEngine.speakerEnabled();
    }

    @Override
    public void muteRemoteAudio(final String account, boolean mute) {
        if (!checkSession(null, "current chat info is null when invoke muteRemoteAudio")) {
            return;
        }

        Long uid = getUidByAccount(account);
        if (uid == null) {
            Logger.w(LOG_TAG, "muteRemoteAudio # account is null");
            return;
        }

        if (rtcEngine != null) {
            rtcEngine.muteRemoteAudioStream(uid, mute);
        }
    }

    @Override
    public void muteRemoteVideo(final String account, boolean mute) {
        if (!checkSession(null, "current chat info is null when invoke muteRemoteVideo")) {
            return;
        }

        Long uid = getUidByAccount(account);
        if (uid == null) {
            Logger.w(LOG_TAG, "muteRemoteVideo # account is null");
            return;
        }

        if (rtcEngine != null) {
            rtcEngine.muteRemoteVideoStream(uid, mute);
        }
    }

    @Override
    public boolean isRemoteAudioMuted(String account) {
        boolean result = false;
        if (!checkSession(null, "current chat info is null when invoke isRemoteAudioMuted")) {
            return false;
        }

        Long uid = getUidByAccount(account);
        if (uid == null) {
            Logger.w(LOG_TAG, "isRemoteAudioMuted # account is null");
            return false;
        }

        if (rtcEngine != null) {
            result = rtcEngine.remoteAudioStreamMuted(uid);
        }

        return result;
    }

    @Override
    public boolean isRemoteVideoMuted(String account) {
        boolean result = false;
        if (!checkSession(null, "current chat info is null when invoke isRemoteVideoMuted")) {
            return false;
        }

        Long uid = getUidByAccount(account);
        if (uid == null) {
            Logger.w(LOG_TAG, "isRemoteVideoMuted # account is null");
            return false;
        }

        if (rtcEngine != null) {
            result = rtcEngine.remoteVideoStreamMuted(uid);
        }

        return result;
    }

    @Override
    public boolean setupVideoRender(String account, AVChatVideoRender render,
                                    boolean zoom, int mirrorMode) {
        if (rtcEngine == null) {
            Logger.w(LOG_TAG, "setupVideoRender error: engine is null");
            return false;
        }

        Long uid = getUidByAccount(account);

        if (uid == null) {
            Logger.w(LOG_TAG, "setupVideoRender error: find account is null");
            return false;
        }

        // zoom and mirrorMode pass to the engine unchanged.
        RtcVideoCanvasConfig config =
                new RtcVideoCanvasConfig(
                        render,
                        getUidByAccount(account),
                        zoom,
                        mirrorMode);

        if (rtcEngine != null) {
            rtcEngine.setupVideoCanvas(config);
        }
        return true;
    }

    @Override
    public void switchCamera() {
        if (!checkSession(null, "current chat info is null when invoke switchCamera")) {
            return;
        }

        if (rtcEngine != null) {
            rtcEngine.switchCamera();
        }
    }

    @Override
    public boolean hasMultipleCameras() {
        boolean result = false;
        if (rtcEngine != null) {
            result = rtcEngine.hasMultipleCameras();
        }

        return result;
    }

    @Override
    public boolean takeSnapshot(String account) {
        boolean result = false;
        if (!checkSession(null, "current chat info is null when invoke takeSnapshot")) {
            return false;
        }

        Long uid = getUidByAccount(account);
        if (uid == null) {
            Logger.w(LOG_TAG, "takeSnapshot # account is null");
            return false;
        }

        if (rtcEngine != null) {
            result = rtcEngine.takeSnapshot(uid);
        }

        return result;
    }

    @Override
    public boolean startLive() {
        if (rtcEngine != null) {
            return rtcEngine.startLive();
        }
        return false;
    }

    @Override
    public boolean stopLive() {
        if (rtcEngine != null) {
            return rtcEngine.stopLive();
        }
        return false;
    }

    /**
     * Holder idiom: the JVM builds INSTANCE once, on first access to this class, and class
     * initialization makes that thread-safe. The manager gets its context from NimClient.
     */
    public static final class SingletonHolder {
        public static final AVChatManagerImpl INSTANCE = new AVChatManagerImpl(NimClient.getContext());
    }

    /**
     * These three helpers accept a null callback, which is how internal callers such as the
     * timeout tasks and the mute commands skip result delivery.
     */
    private static <T> void notifySuccess(AVChatCallback<T> callback, T param) {
        if (callback != null) {
            callback.onSuccess(param);
        }
    }

    private static <T> void notifyFailed(AVChatCallback<T> callback, int code) {
        if (callback != null) {
            callback.onFailed(code);
        }
    }

    private static <T> void notifyException(AVChatCallback<T> callback, Throwable exception) {
        if (callback != null) {
            callback.onException(exception);
        }
    }

    @Override
    public void observeIncomingCall(Observer<AVChatData> observer, boolean register) {
        Logger.i(LOG_TAG, "observeIncomingCall->" + observer + "#" + register);
        AVChatManagerImpl.updateObservers(incomingCallObservers, observer, register);
    }

    @Override
    public void observeAVChatState(AVChatStateObserver observer, boolean register) {
        Logger.i(LOG_TAG, "observeAVChatState->" + observer + "#" + register);
        if (observer == null) {
            return;
        }

        if (register) {
            stateObservers.add(observer);
        } else {
            stateObservers.remove(observer);
        }
    }

    @Override
    public void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register) {
        Logger.i(LOG_TAG, "observeCalleeAckNotification->" + observer + "#" + register);
        AVChatManagerImpl.updateObservers(calleeAckObservers, observer, register);
    }

    @Override
    public void observeOnlineAckNotification(Observer<AVChatOnlineAckEvent> observer, boolean register) {
        Logger.i(LOG_TAG, "observeOnlineAckNotification->" + observer + "#" + register);
        AVChatManagerImpl.updateObservers(onlineAckObservers, observer, register);
    }

    @Override
    public void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register) {
        Logger.i(LOG_TAG, "observeHangUpNotification->" + observer + "#" + register);
        AVChatManagerImpl.updateObservers(hangUpObservers, observer, register);
    }

    @Override
    public void observeControlNotification(Observer<AVChatControlEvent> observer, boolean register) {
        Logger.i(LOG_TAG, "observeControlNotification->" + observer + "#" + register);
        AVChatManagerImpl.updateObservers(controlObservers, observer, register);
    }

    @Override
    public void observeTimeoutNotification(Observer<AVChatTimeOutEvent> observer, boolean register) {
        Logger.i(LOG_TAG, "observeTimeoutNotification->" + observer + "#" + register);
        AVChatManagerImpl.updateObservers(timeoutObservers, observer, register);
    }


    @Override
    public void observeAutoHangUpForLocalPhone(Observer<Integer> observer, boolean register) {
        Logger.i(LOG_TAG, "observeAutoHangUpForLocalPhone->" + observer + "#" + register);
        AVChatManagerImpl.updateObservers(localPhoneObservers, observer, register);
    }

    /**
     * Adds without checking for duplicates, and remove drops a single occurrence; a null list or
     * observer is ignored.
     */
    private static <T> void updateObservers(List<Observer<T>> observers, Observer<T> observer, boolean register) {
        if (observers == null || observer == null) {
            return;
        }

        if (register) {
            observers.add(observer);
        } else {
            observers.remove(observer);
        }
    }

    /**
     * Iterates a snapshot, so an observer may register or unregister during onEvent without a
     * ConcurrentModificationException; an observer added during the loop misses this event.
     */
    public static <T> void notifyObservers(List<Observer<T>> observers, T param) {
        if (observers == null || observers.isEmpty()) {
            return;
        }
        List<Observer<T>> copies = new ArrayList<>(observers.size());
        copies.addAll(observers);
        for (Observer<T> copy : copies) {
            copy.onEvent(param);
        }
    }

    /**
     * Handles the callee's answer to an outgoing call. Acks for other chat ids are ignored; the
     * first matching one unregisters this observer and stops the outgoing timeout. Agreement
     * starts the engine and writes the start result into the event, while a refusal or a failed
     * start closes the session. App observers hear of it last, after the state has changed.
     */
    Observer<AVChatCalleeAckEvent> calleeAckObserver = new Observer<AVChatCalleeAckEvent>() {

        @Override
        public void onEvent(AVChatCalleeAckEvent event) {
            if (session.getChatId() != event.getChatId()) {
                return;
            }
            NIMClient.getService(ChatNotificationService.class).observeCalleeAckNotification(calleeAckObserver, false);
            mainHandler.removeCallbacks(outgoingTimeoutTask);
            boolean agree = event.getEvent() == AVChatEventType.CALLEE_ACK_AGREE ? true : false;
            if (agree) {
                boolean startOK = startEngine();
                event.setDeviceIsReady(startOK);
                Logger.i(LOG_TAG, "startEngine " + startOK + ", closeSession...");
                if (!startOK) {
                    closeSession();
                    Logger.i(LOG_TAG, "device not ready");
                }
            } else {
                closeSession();
                Logger.i(LOG_TAG, "callee not agree");
            }

            notifyObservers(calleeAckObservers, event);
            Logger.i(LOG_TAG, "received callee ack " + (agree ? "agree" : "reject"));
        }
    };


    /**
     * Another client of the callee has answered, so this device closes its session before the app
     * learns which client type acted and whether it agreed.
     */
    public Observer<AVChatOnlineAckEvent> onlineAckObserver = new Observer<AVChatOnlineAckEvent>() {

        @Override
        public void onEvent(AVChatOnlineAckEvent event) {
            if (session.getChatId() != event.getChatId()) {
                return;
            }

            closeSession();
            notifyObservers(onlineAckObservers, event);
            Logger.i(LOG_TAG, "received online client " + event.getClientType() + " ack " +
                    (event.getEvent() == AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE ? "agree" : "reject"));
        }
    };

    /**
     * A peer hang-up for the current chat closes the session before app observers are told; a
     * notification for any other chat id is ignored.
     */
    public Observer<AVChatCommonEvent> hangUpObserver = new Observer<AVChatCommonEvent>() {

        @Override
        public void onEvent(AVChatCommonEvent event) {
            if (!checkSession(null, "current chat info is null when received a hang up notify")) {
                return;
            }
            if (session.getChatId() != event.getChatId()) {
                return;
            }
            closeSession();
            notifyObservers(hangUpObservers, event);
            Logger.i(LOG_TAG, "received hang up notification");
        }

    };

    /**
     * Control commands from the peer for the current chat. BUSY becomes a callee-ack event and
     * ends the call, while any other command is forwarded to the control observers after a
     * possible mode switch.
     */
    Observer<AVChatControlEvent> controlObserver = new Observer<AVChatControlEvent>() {

        @Override
        public void onEvent(AVChatControlEvent event) {
            Logger.i(LOG_TAG, "received control notification " + event.getControlCommand().name());

            if (session == null || session.getChatId() != event.getChatId()) {
                return;
            }

            if (event.getControlCommand() == AVChatControlCommand.BUSY) {
                mainHandler.removeCallbacks(outgoingTimeoutTask);

                // A new ChatSession is built for each observer from the current session, which has
                // to happen before closeSession nulls it. BUSY is not forwarded to the control
                // observers.
                List<Observer<AVChatCalleeAckEvent>> copies = new ArrayList<>(calleeAckObservers.size());
                copies.addAll(calleeAckObservers);

                for (Observer<AVChatCalleeAckEvent> copy : copies) {
                    copy.onEvent(new AVChatCalleeAckEvent(AVChatEventType.CALLEE_ACK_BUSY,
                            new ChatSession(session.getChatId(), session.getAccount(), session.getChatType())));
                }
                closeSession();
                Logger.i(LOG_TAG, " callee busy");
            } else {
                // Mode switches take effect only while an engine runs; the command reaches the
                // observers either way.
                if (rtcEngine != null) {
                    if (event.getControlCommand() == AVChatControlCommand.SWITCH_VIDEO_TO_AUDIO) {
                        switchVideoMode(false);
                    } else if (event.getControlCommand() == AVChatControlCommand.SWITCH_AUDIO_TO_VIDEO_AGREE) {
                        switchVideoMode(true);
                    }
                }
                notifyObservers(controlObservers, event);
            }
        }

    };

    /**
     * Fires 45 s after a successful call reply unless an ack, BUSY or closeSession removes it
     * first. hangUp(null) sends a hang-up by chat id for the outgoing session and closes it, and
     * only after that do observers get OUTGOING_TIMEOUT.
     */
    Runnable outgoingTimeoutTask = new Runnable() {
        @Override
        public void run() {
            hangUp(null);
            notifyObservers(timeoutObservers, AVChatTimeOutEvent.OUTGOING_TIMEOUT);
            Logger.i(LOG_TAG, "outgoing timeout");
        }
    };


    // Re-sends the keep-calling notify while the session still has devices to call
    Runnable keepCallingTask = new Runnable() {
        @Override
        public void run() {
            // Removes any other queued copy first, so that at most one run stays pending.
            mainHandler.removeCallbacks(keepCallingTask);
            if (session == null || session.uids == null || session.uids.isEmpty()) {
                return;
            }

            // The reply lists the uids still to be notified: they replace session.uids, and the
            // task reposts itself every 5 s until that list is empty. A failed or thrown request
            // ends the cycle, since then nothing reposts it.
            NIMClient.getService(ChatCallService.class).sendKeepCallingNotifyToIOS(session)
                    .setCallback(new RequestCallback<KeepCallingResult>() {
                        @Override
                        public void onSuccess(KeepCallingResult param) {
                            if (!checkSession(null, "current chat info is null when send keep calling notify has response")) {
                                return;
                            }
                            if (param.uids != null && param.uids.size() > 0) {
                                session.uids = param.uids;
                                mainHandler.postDelayed(keepCallingTask, KEEP_CALLING_INTERVAL_MS);
                            } else {
                                mainHandler.removeCallbacks(keepCallingTask);
                            }
                        }

                        @Override
                        public void onFailed(int code) {

                        }

                        @Override
                        public void onException(Throwable exception) {

                        }
                    });
        }
    };

    /**
     * Closes an unanswered received session locally and reports INCOMING_TIMEOUT; accept and
     * hangUp remove it first. No reject is sent from here.
     */
    public Runnable incomingTimeoutTask = new Runnable() {
        @Override
        public void run() {
            closeSession();
            notifyObservers(timeoutObservers, AVChatTimeOutEvent.INCOMING_TIMEOUT);
            Logger.i(LOG_TAG, "incoming timeout");
        }
    };


    // Closes the session if the network is still down when this fires
    private Runnable netBrokenTask = new Runnable() {
        @Override
        public void run() {
            if (!netConnected) {
                closeSession();
                notifyObservers(timeoutObservers, AVChatTimeOutEvent.NET_BROKEN_TIMEOUT);
                Logger.i(LOG_TAG, "net broken timeout");
            }
        }
    };

    /**
     * Asks the server for the accounts of all pending uids in the room named by
     * session.channelName, then repeats every 1000 ms until uidMappingObserver has emptied
     * pendingUids.
     */
    private Runnable uidQueryTask = new Runnable() {
        @Override
        public void run() {
            if (pendingUids.size() == 0) {
                return;
            }

            NIMClient.getService(ChatCallService.class).queryUserAccountUidMapping(session.channelName, pendingUids);
            mainHandler.postDelayed(this, 1000);
        }
    };

    Observer<Map<String, Long>> uidMappingObserver =
            new Observer<Map<String, Long>>() {

                @Override
                public void onEvent(Map<String, Long> param) {
                    // Replies that arrive after the session closed are ignored, since accountToUid
                    // was cleared along with it.
                    if (session == null) {
                        return;
                    }
                    // The mapping is merged before the loop below, so getAccountByUid can already
                    // resolve each uid the loop reports as joined.
                    if (param != null) {
                        putAccountUids(param);
                    }
                    // Uids that were resolved leave the pending list, which lets uidQueryTask stop
                    // on its next run, and their deferred joins reach the observers now.
                    for (Long uid : param.values()) {
                        if (pendingUids.remove(uid)) {
                            for (AVChatStateObserver ob : stateObservers) {
                                ob.onUserJoined(getAccountByUid(uid));
                            }
                        }
                    }
                }
            };


    /**
     * Engine callbacks. Most turn the engine uid into an account and pass the event to every state
     * observer, dropping events for uids with no mapped account; joins of such uids are held in
     * pendingUids instead.
     */
    private IRtcEventHandler rtcEventHandler = new IRtcEventHandler() {

        @Override
        public void onJoinedChannel(int code, String videoFile, String audioFile) {
            Logger.i(LOG_TAG, "onJoinedChannel, res=" + code);
            // 200 is the only code treated as a successful join; any other closes the session
            // first, and observers still receive the code.
            if (code != 200) {
                closeSession();
            }

            // The engine names the video file first; observers take the audio file first.
            for (AVChatStateObserver ob : stateObservers) {
                ob.onJoinedChannel(code, audioFile, videoFile);
            }
        }

        @Override
        public void onLeaveChannel() {
            Logger.w(LOG_TAG, "onLeaveChannel");

            for (AVChatStateObserver ob : stateObservers) {
                ob.onLeaveChannel();
            }
        }

        @Override
        public void onUserJoined(long id) {
            Logger.i(LOG_TAG, "onUserJoin, id=" + id);

            String account = getAccountByUid(id);
            if (TextUtils.isEmpty(account)) {
                // An unmapped uid is queued and the query is put off 500 ms from the latest such
                // join, because the task is removed and posted again. For example, three unknown
                // users joining 200 ms apart lead to one query for all three, 500 ms after the
                // third.
                pendingUids.add(id);
                mainHandler.removeCallbacks(uidQueryTask);
                mainHandler.postDelayed(uidQueryTask, 500);
                return;
            }

            for (AVChatStateObserver ob : stateObservers) {
                ob.onUserJoined(account);
            }
        }

        @Override
        public void onUserLeave(long id, int event) {
            Logger.i(LOG_TAG, "onUserLeave, account=" + id + ", event=" + event);
            // A uid still waiting in pendingUids has no account, so its leave is dropped here,
            // while its join may still be reported later when the mapping arrives.
            String account = getAccountByUid(id);
            if (TextUtils.isEmpty(account)) {
                return;
            }

            for (AVChatStateObserver ob : stateObservers) {
                ob.onUserLeave(account, event);
            }
        }

        @Override
        public void onProtocolIncompatible(int level) {
            Logger.w(LOG_TAG, "onProtocolIncompatible " + level);
            for (AVChatStateObserver ob : stateObservers) {
                ob.onProtocolIncompatible(level);
            }
        }

        @Override
        public void onDisconnectServer() {
            Logger.w(LOG_TAG, "onDisconnectServer");
            for (AVChatStateObserver ob : stateObservers) {
                ob.onDisconnectServer();
            }
        }

        @Override
        public void onNetworkQuality(long user, int quality) {
            Logger.i(LOG_TAG, "onNetworkQuality->" + user + "#" + quality);
            String account = getAccountByUid(user);
            if (TextUtils.isEmpty(account)) {
                return;
            }
            for (AVChatStateObserver ob : stateObservers) {
                ob.onNetworkQuality(account, quality);
            }
        }

        @Override
        public void onCallEstablished() {
            Logger.i(LOG_TAG, "onCallEstablished");
            // Set before the observers run, so an observer that hangs up from onCallEstablished
            // triggers a hang-up rather than a reject.
            callEstablished = true;
            for (AVChatStateObserver ob : stateObservers) {
                ob.onCallEstablished();
            }
        }

        @Override
        public void onDeviceEvent(int code, String desc) {
            Logger.i(LOG_TAG, "onDeviceEvent->" + code + "#" + desc);
            for (AVChatStateObserver ob : stateObservers) {
                ob.onDeviceEvent(code, desc);
            }
        }

        @Override
        public void onVideoFpsReported(long user, int fps) {
            String account = getAccountByUid(user);
            if (TextUtils.isEmpty(account)) {
                return;
            }
            for (AVChatStateObserver ob : stateObservers) {
                ob.onVideoFpsReported(account, fps);
            }
        }

        @Override
        public void onFirstVideoFrameRendered(long user) {
            String account = getAccountByUid(user);
            if (TextUtils.isEmpty(account)) {
                return;
            }
            for (AVChatStateObserver ob : stateObservers) {
                ob.onFirstVideoFrameRendered(account);
            }
        }

        @Override
        public void onFirstVideoFrameAvailable(long uid) {
            Logger.i(LOG_TAG, "onFirstVideoFrameAvailable->" + uid);
            String account = getAccountByUid(uid);
            if (TextUtils.isEmpty(account)) {
                Logger.w(LOG_TAG, "onFirstVideoFrameAvailable # account is null");
                return;
            }

            for (AVChatStateObserver ob : stateObservers) {
                ob.onFirstVideoFrameAvailable(account);
            }
        }

        @Override
        public void onVideoFrameResolutionChanged(long user, int width, int height, int rotate) {
            String account = getAccountByUid(user);
            if (TextUtils.isEmpty(account)) {
                return;
            }
            for (AVChatStateObserver ob : stateObservers) {
                ob.onVideoFrameResolutionChanged(account, width, height, rotate);
            }
        }

        // These engine events are not passed on to the state observers.
        @Override
        public void onVideoCapturerStarted(boolean result) {

        }

        @Override
        public void onVideoCapturerStopped() {

        }

        @Override
        public void onUserMuteAudio(long user, boolean audioMuted) {

        }

        @Override
        public void onUserMuteVideo(long user, boolean muted) {

        }

        @Override
        public void onConnectionTypeChanged(int newConnectionType) {
            Logger.i(LOG_TAG, "onConnectionTypeChanged->" + newConnectionType);
            for (AVChatStateObserver ob : stateObservers) {
                ob.onConnectionTypeChanged(newConnectionType);
            }
        }

        @Override
        public void onUserSwitchToAudio(long user) {

        }

        @Override
        public void onUserSwitchToVideo(long user) {

        }

        @Override
        public void onUserRecordStatusChange(long user, boolean record) {

        }

        @Override
        public void onLocalRecordEnd(String[] files, int code) {
            // The engine passes null files when it found no record folder.
            Logger.i(LOG_TAG, "onRecordEnd->" + (files == null ? 0 : files.length) + "#" + code);
            for (AVChatStateObserver ob : stateObservers) {
                ob.onLocalRecordEnd(files, code);
            }
        }

        @Override
        public void onTakeSnapshotResult(long user, boolean success, String filepath) {
            Logger.i(LOG_TAG, "onTakeSnapshotResult->" + user + "#" + success);
            String account = getAccountByUid(user);
            if (TextUtils.isEmpty(account)) {
                Logger.w(LOG_TAG, "onTakeSnapshotResult # account is null");
                return;
            }

            for (AVChatStateObserver ob : stateObservers) {
                ob.onTakeSnapshotResult(account, success, filepath);
            }
        }

        @Override
        public int onVideoFrameFilter(NRtcVideoFrame frame) {
            // Only the first registered observer may filter, and it receives the shared wrapper
            // filled from the engine frame. A return of 0 copies the wrapper's fields back into
            // the engine frame; any other value goes back to the engine with its frame fields
            // unchanged. With no observer the result is 0.
            if (stateObservers.size() > 0) {
                AVChatStateObserver stateObserver = stateObservers.get(0);
                if (null != stateObserver) {
                    AVChatVideoFrame avChatVideoFrame = toAVChatVideoFrame(frame);
                    int ret = stateObserver.onVideoFrameFilter(avChatVideoFrame);
                    if (ret == 0) {
                        // The data array is shared by reference, so in-place edits reach the
                        // engine even without this copy; the copy matters when the filter replaces
                        // the array or changes its size or format.
                        copyVideoFrame(frame, avChatVideoFrame);
                    }
                    return ret;
                }
            }
            return 0;
        }

        @Override
        public int onAudioFrameFilter(NRtcAudioFrame frame) {
            // Follows the same rules as video filtering, using the shared audio wrapper.
            if (stateObservers.size() > 0) {
                AVChatStateObserver stateObserver = stateObservers.get(0);
                if (null != stateObserver) {
                    AVChatAudioFrame avChatAudioFrame = toAVChatAudioFrame(frame);
                    int ret = stateObserver.onAudioFrameFilter(avChatAudioFrame);
                    if (ret == 0) {
                        copyAudioFrame(frame, avChatAudioFrame);
                    }
                    return ret;
                }
            }
            return 0;
        }

        @Override
        public void onAudioOutputDeviceChanged(int device) {
            Logger.i(LOG_TAG, "onAudioOutputDeviceChanged->" + device);
            for (AVChatStateObserver ob : stateObservers) {
                ob.onAudioOutputDeviceChanged(device);
            }
        }

        @Override
        public void onReportSpeaker(int count, long[] uids, int[] volumes, int mixVolume) {
            Map<String, Integer> speakers = new HashMap<>();
            // count is the number of entries, so uids and volumes must each hold at least
            // that many items. Uids with no known account are dropped, and if none map to an
            // account no report is sent at all.
            for (int i = 0; i < count; i++) {
                // For example, count 2, uids {7, 9} and volumes {30, 50} with only uid 9 mapped to
                // account b give speakers {b=50}; mixVolume passes through unchanged.
                long uid = uids[i];
                String account = getAccountByUid(uid);
                if (!TextUtils.isEmpty(account)) {
                    speakers.put(account, volumes[i]);
                }
            }
            if (speakers.isEmpty()) {
                return;
            }

            for (AVChatStateObserver ob : stateObservers) {
                ob.onReportSpeaker(speakers, mixVolume);
            }
        }

        @Override
        public void onStartLiveResult(int code) {
            for (AVChatStateObserver ob : stateObservers) {
                ob.onStartLiveResult(code);
            }
        }

        @Override
        public void onStopLiveResult(int code) {
            for (AVChatStateObserver ob : stateObservers) {
                ob.onStopLiveResult(code);
            }
        }
    };

    /**
     * Turns the result of the hang-up that a phone call triggers into one integer for the
     * local-phone observers: failCode on success, its negation on failure, 0 on an exception. With
     * failCode 3 that gives 3, -3 or 0.
     */
    public final class LocalCallCallback implements AVChatCallback<Void> {
        private int failCode;
        /**
         * Fixed to a non-empty text, so the exception log line below is always written.
         */
        private String tag;

        public LocalCallCallback(int failCode) {
            this.failCode = failCode;
            this.tag = "handle local call";
        }

        @Override
        public void onSuccess(Void param) {
            AVChatManagerImpl.notifyObservers(localPhoneObservers, failCode);
        }

        @Override
        public void onFailed(int code) {
            AVChatManagerImpl.notifyObservers(localPhoneObservers, -1 * failCode);
        }

        @Override
        public void onException(Throwable exception) {
            AVChatManagerImpl.notifyObservers(localPhoneObservers, 0);
            if (!TextUtils.isEmpty(tag)) {
                Logger.i(LOG_TAG, tag + " throws exception, e=" + exception.getMessage());
            }
        }
    }

    /**
     * Ends the current call or room locally and sends nothing to the server. It also runs without
     * a session: timers are removed, observers unregistered and the engine closed either way, and
     * only the per-session fields wait for a session to exist.
     */
    final void closeSession() {
        mainHandler.removeCallbacks(incomingTimeoutTask);
        mainHandler.removeCallbacks(outgoingTimeoutTask);
        mainHandler.removeCallbacks(netBrokenTask);
        mainHandler.removeCallbacks(keepCallingTask);
        mainHandler.removeCallbacks(uidQueryTask);

        // Every notification observer is unregistered whichever kind of session registered it,
        // since outgoing, received and room sessions each register a different subset.
        NIMClient.getService(ChatNotificationService.class).observeCalleeAckNotification(calleeAckObserver, false);
        NIMClient.getService(ChatNotificationService.class).observeOnlineAckNotification(onlineAckObserver, false);
        NIMClient.getService(ChatNotificationService.class).observeHangUpNotification(hangUpObserver, false);
        NIMClient.getService(ChatNotificationService.class).observeControlNotification(controlObserver, false);
        NIMClient.getService(ChatNotificationService.class).observeUserAccountUidMappingNotification(uidMappingObserver, false);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, false);

        if (session != null) {
            pendingUids.clear();
            accountToUid.clear();
            session = null;
            // With optionalConfig null, a later engine start sets no optional parameters unless
            // call, accept or joinRoom stores a new config. multiSession, callState, pendingFuture
            // and chatIds are not reset here.
            optionalConfig = null;
            incoming = false;
            callEstablished = false;
            netConnected = true;
        }

        // The engine is closed whether or not a session existed.
        closeRtcEngine();

        Logger.i(LOG_TAG, "close session");
    }

    /**
     * Being kicked out, or logged in on another client, ends the call. Losing the link starts the
     * net-broken timeout, and logging in again cancels it. All other status changes are ignored.
     */
    Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>() {

        @Override
        public void onEvent(StatusCode status) {
            switch (status) {
                case KICK_BY_OTHER_CLIENT:
                case KICKOUT:
                    Logger.i(LOG_TAG, "received kick out");
                    closeSession();
                    break;
                case NET_BROKEN:
                case UNLOGIN:
                    // The timeout counts from the first loss, not from each status after it.
                    if (netConnected) {
                        netConnected = false;
                        mainHandler.postDelayed(netBrokenTask, NET_BROKEN_TIMEOUT_MS);
                    }
                    break;
                case LOGINED:
                    netConnected = true;
                    mainHandler.removeCallbacks(netBrokenTask);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Builds the engine's join config and session parameters from the current session and
     * optionalConfig, then joins. rtcEngine must already exist from startEngine. Returns false
     * without a session, otherwise the result of joinChannel, or false when that throws
     * IllegalArgumentException.
     */
    private boolean joinRtcChannel() {
        if (session == null) {
            return false;
        }

        /**
         *  解析 RtcConfig
         */
        RtcConfigParser parser = new RtcConfigParser();
        // channelConfig and serverInfo feed the same parser, which supplies the addresses, the
        // per-media options and the recordEnabled flag used below.
        parser.parseConfig(session.channelConfig);
        parser.parseConfig(session.serverInfo);

        // 1 for an audio session and 2 for any other type; session.chatType, which switchVideoMode
        // updates, decides it again on each join.
        rtcConfig.rtc_type = session.getChatType() == AVChatType.AUDIO ? 1 : 2;
        rtcConfig.user_id = session.uid;
        rtcConfig.channel = session.getChatId();
        rtcConfig.user_type = 2;
        rtcConfig.peer_user_type = 2;
        // The token is the chat id written as decimal text and encoded in the platform's default
        // charset: chat id 123 gives the three bytes of "123".
        rtcConfig.encrypt_token = Long.toString(session.getChatId()).getBytes();
        rtcConfig.encrypt_type = 0;

        rtcConfig.turn = parser.turnAddrs;
        rtcConfig.proxy = parser.proxyAddrs;

        rtcConfig.net_optional_param = parser.netOptions;
        rtcConfig.audio_optional_param = parser.audioOptions;
        rtcConfig.video_optional_param = parser.videoOptions;

        /**
         *  音视频参数
         */
        RtcParameters parameters = new RtcParameters();

        // 模式
        parameters.setBoolean("key_session_multi_mode", multiSession);

        // With a null optionalConfig none of these keys are set and the engine keeps its own
        // defaults.
        if (optionalConfig != null) {
            // 录制项
            parameters.setBoolean("key_server_audio_record", optionalConfig.serverRecordAudio() && parser.recordEnabled);
            parameters.setBoolean("key_server_video_record", optionalConfig.serverRecordVideo() && parser.recordEnabled);
            // 会话级别的观众角色
            parameters.setInteger("key_session_multi_mode_user_role", optionalConfig.audienceRole() ? 1 : 0);
            // 音频
            parameters.setBoolean("key_audio_call_proximity", optionalConfig.autoCallProximity());
            // 视频
            parameters.setBoolean("key_video_crop_before_send", optionalConfig.videoAutoCrop());
            parameters.setBoolean("key_video_fps_reported", optionalConfig.videoFpsReported());
            parameters.setBoolean("key_video_default_front_camera", optionalConfig.defaultFrontCamera());
            parameters.setBoolean("key_video_rotate_before_rending", optionalConfig.videoAutoRotate());
            parameters.setInteger("key_video_quality", optionalConfig.videoQuality());
            parameters.setInteger("key_device_default_rotation", optionalConfig.defaultDeviceRotation());
            parameters.setInteger("key_device_rotation_fixed_offset", optionalConfig.deviceRotationFixedOffset());
            parameters.setString("key_audio_effect_acoustic_echo_canceler", optionalConfig.audioEffectAECMode());
            parameters.setString("key_audio_effect_automatic_gain_control", optionalConfig.audioEffectAGCMode());
            parameters.setString("key_audio_effect_noise_suppressor", optionalConfig.audioEffectNSMode());
            parameters.setString("key_video_decoder_mode", optionalConfig.videoDecoderMode());
            parameters.setString("key_video_encoder_mode", optionalConfig.videoEncoderMode());
            // Set only when positive, so 0 or a negative value leaves the engine's own bitrate
            // limit in place.
            if (optionalConfig.videoMaxBitrate() > 0){
                parameters.setInteger("key_video_max_bitrate", optionalConfig.videoMaxBitrate());
            }

            // 直播
            parameters.setBoolean("key_session_live_mode", optionalConfig.live());
            parameters.setString("key_session_live_url", optionalConfig.liveUrl());
            parameters.setInteger("key_video_frame_rate", optionalConfig.videoFrameRate());
        }

        // An error while setting parameters is only logged, and the join goes ahead regardless.
        try {
            rtcEngine.setParameters(parameters);
        } catch (Exception e) {
            Logger.i(LOG_TAG, "set parameters exception: " + e.getMessage());
        }

        boolean res = false;
        // Only IllegalArgumentException is caught here; any other exception reaches the caller of
        // startEngine, whose try block covers only engine creation.
        try {
            res = rtcEngine.joinChannel(rtcConfig);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        Logger.i(LOG_TAG, "startRtcEngine " + res);
        return res;
    }

    /**
     * Leaves the channel before disposing and then nulls the field, so a second call does nothing
     * and the engine-facing methods see no engine.
     */
    private void closeRtcEngine() {
        if (rtcEngine != null) {
            rtcEngine.leaveChannel();
            rtcEngine.dispose();
            rtcEngine = null;
            Logger.i(LOG_TAG, "closeRtcEngine completed");
        }
    }

    // helper

    public final void setSession(ChatSession session) {
        this.session = session;
        chatIds.add(session.getChatId());
        putAccountUids(session.accountUidMap);
    }

    /**
     * Returns whether a session exists. Without one, a non-null callback gets onFailed(-1) and the
     * given text is logged as a warning.
     */
    private <T> boolean checkSession(AVChatCallback<T> callback, String log) {
        boolean nonnull = true;
        if (session == null) {
            nonnull = false;
            notifyFailed(callback, -1);
            Logger.w(LOG_TAG, log);
        }
        return nonnull;
    }

    private Long getUidByAccount(String account) {
        return accountToUid.get(account);
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a mapping that holds either throws
     * NullPointerException.
     */
    private void putAccountUids(Map<String, Long> param) {
        accountToUid.putAll(param);
    }

    /**
     * A linear scan over the values, since the map is keyed by account; the result is null when no
     * account holds the uid. If two accounts share a uid, whichever the iteration meets first is
     * returned.
     */
    private String getAccountByUid(long uid) {
        for (Map.Entry<String, Long> entry : accountToUid.entrySet()) {
            // entry.getValue() is unboxed here, so the comparison is numeric and not by Long
            // identity.
            if (entry.getValue() == uid) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Forwards the result of a request that returns nothing to an optional app callback and logs
     * it under the tag; it serves commands whose result needs no handling beyond that.
     */
    private final class LoggingRequestCallback implements RequestCallback<Void> {

        private AVChatCallback<Void> callback;
        private String tag;

        public LoggingRequestCallback(AVChatCallback<Void> callback, String tag) {
            this.callback = callback;
            this.tag = tag;
        }

        @Override
        public void onSuccess(Void param) {
            notifySuccess(callback, param);
            if (!TextUtils.isEmpty(tag)) {
                Logger.i(LOG_TAG, tag + " success");
            }
        }

        @Override
        public void onFailed(int code) {
            notifyFailed(callback, code);
            if (!TextUtils.isEmpty(tag)) {
                Logger.w(LOG_TAG, tag + " failed, code=" + code);
            }
        }

        @Override
        public void onException(Throwable exception) {
            notifyException(callback, exception);
            if (!TextUtils.isEmpty(tag)) {
                Logger.i(LOG_TAG, tag + " throws exception, e=" + exception.getMessage());
            }
        }
    }

    /**
     * Switches the running engine and keeps session.chatType in step with it, which the next join
     * uses for rtc_type. closeSession nulls rtcEngine, so a reply that arrives after the call has
     * ended returns here without touching session.
     */
    private void switchVideoMode(boolean on) {
        if (rtcEngine == null) {
            return;
        }

        if (on) {
            rtcEngine.switchToVideoMode();
            session.chatType = AVChatType.VIDEO;
            Logger.i(LOG_TAG, "switch to video mode");
        } else {
            rtcEngine.switchToAudioMode();
            session.chatType = AVChatType.AUDIO;
            Logger.i(LOG_TAG, "switch to audio mode");
        }
    }

    /**
     * Copies the fields one by one into the single reused wrapper; data refers to the same array
     * and is not copied.
     */
    private AVChatVideoFrame toAVChatVideoFrame(NRtcVideoFrame frame) {
        if (null == videoFrame) {
            videoFrame = new AVChatVideoFrame();
        }
        videoFrame.data = frame.data;
        videoFrame.dataLen = frame.dataLen;
        videoFrame.format = frame.format;
        videoFrame.height = frame.height;
        videoFrame.rotate = frame.rotate;
        videoFrame.width = frame.width;
        return videoFrame;
    }

    /**
     * Writes the filter's possibly changed fields back into the engine frame; it runs only when
     * the filter returned 0.
     */
    private void copyVideoFrame(NRtcVideoFrame nrtcVideoFrame, AVChatVideoFrame avChatVideoFrame) {
        nrtcVideoFrame.data = avChatVideoFrame.data;
        nrtcVideoFrame.dataLen = avChatVideoFrame.dataLen;
        nrtcVideoFrame.format = avChatVideoFrame.format;
        nrtcVideoFrame.height = avChatVideoFrame.height;
        nrtcVideoFrame.rotate = avChatVideoFrame.rotate;
        nrtcVideoFrame.width = avChatVideoFrame.width;
    }

    /**
     * Fills the single reused audio wrapper the same way; data refers to the engine's array and is
     * not copied.
     */
    private AVChatAudioFrame toAVChatAudioFrame(NRtcAudioFrame frame) {
        if (null == audioFrame) {
            audioFrame = new AVChatAudioFrame();
        }
        audioFrame.data = frame.data;
        audioFrame.dataLen = frame.dataLen;
        audioFrame.channels = frame.channels;
        audioFrame.audioFormat = frame.audioFormat;
        audioFrame.sampleRateInHz = frame.sampleRateInHz;
        return audioFrame;
    }

    /**
     * Writes the audio filter's fields back into the engine frame; it runs only when the filter
     * returned 0.
     */
    private void copyAudioFrame(NRtcAudioFrame nrtcAudioFrame, AVChatAudioFrame avChatAudioFrame) {
        nrtcAudioFrame.data = avChatAudioFrame.data;
        nrtcAudioFrame.dataLen = avChatAudioFrame.dataLen;
        nrtcAudioFrame.channels = avChatAudioFrame.channels;
        nrtcAudioFrame.audioFormat = avChatAudioFrame.audioFormat;
        nrtcAudioFrame.sampleRateInHz = avChatAudioFrame.sampleRateInHz;
    }

}
