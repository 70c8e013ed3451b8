/*
 * Wraps an IRtcEngine behind the NRtc API and turns engine events into NRtcCallback calls.
 * joinChannel checks its arguments, moves channelState from idle to joining, builds a query from
 * the settings stored by setParameters and the current network type, and posts the rest to a
 * worker thread. There the query is signed and sent over HTTP to serverUrl, and the reply is
 * parsed into a ServerConfig. An RtcConfig is then built and the engine is joined while the
 * object's lock is held. leaveChannel takes the same lock, so the state check and the engine join
 * cannot interleave with a leave. Join failures are reported on the main thread through
 * reportError, and the IRtcEventHandler methods forward each engine event to the callback only
 * while it is non-null.
 */
package com.netease.nrtc;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcStatistic;
import com.netease.nrtc.engine.rawapi.RtcVideoCanvasConfig;
import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.NRtcConstants;
import com.netease.nrtc.sdk.NRtcNetworkProxy;
import com.netease.nrtc.sdk.NRtcParameters;
import com.netease.nrtc.sdk.NRtcSessionStats;
import com.netease.nrtc.sdk.NRtcVideoRender;
import com.netease.nrtc.sdk.common.NRtcAudioFrame;
import com.netease.nrtc.sdk.common.NRtcVideoFrame;
import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.AppInfo;
import com.netease.nrtc.util.Preconditions;
import com.netease.nrtc.util.UrlUtils;
import com.netease.nrtc.util.config.ServerConfig;
import com.netease.nrtc.util.digest.DigestUtils;
import com.netease.nrtc.util.http.HttpUtil;
import com.netease.nrtc.util.network.NetworkTypeUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Passes itself to IRtcEngine.create in the constructor, so the engine's events arrive at the
 * handler methods below.
 */
public final class NRtcImpl extends NRtc implements IRtcEventHandler {
    private static final String TAG = "NRtcImpl_J";

    /**
     * Static, so a value set from manifest meta-data by one instance's constructor is used by
     * every later join in the process, including joins made by other instances.
     */
    static String serverUrl = "https://nrtc.netease.im/nrtc/getChannelInfos.action";

    /**
     * Only read in joinChannel, where it becomes the query's mode value: "2" when true, "1" when
     * false.
     */
    private boolean multiSessionMode = false;

    /**
     * Requested server recording. joinChannel ANDs these with the server's recordEnabled and
     * writes the result back, so after a join that returns recordEnabled false they stay false
     * until setParameters sets them again.
     */
    boolean serverAudioRecord = false;
    boolean serverVideoRecord = false;
    /**
     * Only its emptiness matters here: a non-empty value sends live=1 in the join query, otherwise
     * live=0.
     */
    private String liveUrl;

    /**
     * Read only at join time; when it is false and the app is an internal one, the engine's P2P
     * option is switched off.
     */
    boolean p2pEnabled = true;

    /**
     * Holds the application context, which replaces the caller's context after the engine has been
     * created with the caller's one.
     */
    Context context;
    IRtcEngine engine;
    // 1 idle, 2 joining, 3 joined, 4 leaving
    AtomicInteger channelState;
    /**
     * Volatile because it is written on the worker thread after the server reply and read when
     * onJoinedChannel forwards it.
     */
    volatile long channelId;
    /**
     * Set by joinChannel before the request is sent; the mute methods compare a uid with it to
     * choose between local and remote streams. Before the first join it is 0.
     */
    private long localUid;
    private NRtcCallback callback;


    /**
     * Copied field by field into the RtcConfig during a join, so a change made after the worker
     * has built that config does not reach the session.
     */
    NRtcNetworkProxy networkProxy = null;

    /**
     * Runs the blocking HTTP request and the engine join off the caller's thread; its looper is
     * quit in dispose.
     */
    private Handler workerHandler;
    /**
     * Used to deliver join errors from the worker thread on the main thread.
     */
    Handler mainHandler;

    public NRtcImpl(Context context, String logPath, NRtcCallback callback) {
        // Both checks run before any directory, engine or thread is created.
        Preconditions.checkArgument(context != null, "context is null");
        Preconditions.checkArgument(callback != null, "callback is null");

        channelState = new AtomicInteger(1);
        this.callback = callback;

        // get or create path
        File path;
        // Keeps logPath only if it is non-empty and names a directory that exists or can be
        // created; a path to an existing regular file fails the isDirectory test. Otherwise the
        // fallback below picks a directory.
        if (TextUtils.isEmpty(logPath) || !((path = new File(logPath)).exists() ? path.isDirectory() : path.mkdirs())) {
            // Prefers the external "log" files directory, but takes the private app directory
            // "log" when external storage is unavailable or WRITE_EXTERNAL_STORAGE is denied.
            if ((path = context.getExternalFilesDir("log")) == null
                    || PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName())) {
                path = context.getDir("log", Context.MODE_PRIVATE);
            }

            logPath = path.getAbsolutePath();
        }

        // The engine gets the context exactly as passed in, before this.context is replaced by the
        // application context.
        engine = IRtcEngine.create(context, this, logPath);
        this.context = context.getApplicationContext();

        // The thread name ends in a random digit from 0 to 9, so names can repeat across
        // instances.
        HandlerThread ht = new HandlerThread("nrtc_" + new Random().nextInt(10));
        ht.start();
        workerHandler = new Handler(ht.getLooper());

        mainHandler = new Handler(Looper.getMainLooper());

        //如果在manifest添加meta-data中的com.netease.nrtc.server字段，设置指定的 nrtc server 地址
        try {
            // Any failure while reading the meta-data is printed and ignored, leaving serverUrl as
            // it was.
            ApplicationInfo ai = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai && null != ai.metaData) {
                String serverAddress = ai.metaData.getString("com.netease.nrtc.server");
                if (!TextUtils.isEmpty(serverAddress)) {
                    serverUrl = serverAddress;
                }
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }


    /**
     * Must be the last call on the instance: workerHandler and engine are set to null, and a
     * pending join runnable is dropped when the looper quits. Because callback is cleared, engine
     * events that arrive later are ignored by the null checks in the handlers.
     */
    @Override
    public final void dispose() {
        workerHandler.getLooper().quit();
        workerHandler = null;

        if (engine != null) {
            engine.dispose();
        }

        engine = null;
        this.callback = null;
    }

    @Override
    public final void setNetworkProxy(NRtcNetworkProxy proxy) {
        this.networkProxy = proxy;
    }

    @Override
    public final NRtcNetworkProxy getNetworkProxy() {
        return this.networkProxy;
    }

    @Override
    public final void setParameters(NRtcParameters parameters) {
        Preconditions.checkArgument(parameters != null, "parameters is null");

        if (parameters.containsKey("key_session_multi_mode")) {
            multiSessionMode = parameters.getBoolean("key_session_multi_mode");
        }

        if (parameters.containsKey("key_server_audio_record")) {
            serverAudioRecord = parameters.getBoolean("key_server_audio_record");
        }

        if (parameters.containsKey("key_server_video_record")) {
            serverVideoRecord = parameters.getBoolean("key_server_video_record");
        }
        if (parameters.containsKey("key_session_live_url")) {
            liveUrl = parameters.getString("key_session_live_url");
        }

        if (parameters.containsKey("key_net_p2p")) {
            p2pEnabled = parameters.getBoolean("key_net_p2p");
            // Removed from the caller's parameters object, so the engine never receives it and the
            // caller's object no longer holds it after this call.
            parameters.removeParameters("key_net_p2p");
        }

        if (engine != null) {
            engine.setParameters(parameters.getParameters());
        }
    }

    @Override
    public final NRtcParameters getParameters(NRtcParameters parameters) {
        if (engine != null) {
            NRtcParameters nrtcParameters = new NRtcParameters();
            nrtcParameters.setParameters(engine.getParameters(parameters == null ? null : parameters.getParameters()));
            return nrtcParameters;
        }

        return null;
    }

    @Override
    public final int joinChannel(final String appKey, final String token, final String channelName, final long uid, final int rtcMode) {
        Preconditions.checkArgument(!TextUtils.isEmpty(appKey), "app key is empty");
        Preconditions.checkArgument(!TextUtils.isEmpty(channelName), "channel name is empty");
        Preconditions.checkArgument(uid != 0, "uid is zero");
        Preconditions.checkArgument(rtcMode == NRtcConstants.RtcMode.AUDIO || rtcMode == NRtcConstants.RtcMode.VIDEO, "mode is error");

        // Only an idle instance may join; while joining, joined or leaving, the call returns -4
        // with no side effects. This -4 differs from the engine-join -4 that is later reported
        // through onError.
        if (!channelState.compareAndSet(1, 2)) {
            return -4;
        }


        final Map<String, String> param = new HashMap<>();
        // base
        param.put("uid", String.valueOf(uid));
        param.put("channelName", channelName);
        param.put("osType", "2");
        // secureType is 1 when a token is supplied and 2 when the checksum is computed locally
        // from the app key.
        param.put("secureType", Integer.toString(TextUtils.isEmpty(token) ? 2 : 1));
        // ext
        param.put("version", NRtc.version().versionName + "." + NRtc.version().versionCode);
        // The network type is read once here, on the caller's thread, and is not refreshed when
        // the worker runs.
        int netType = NetworkTypeUtils.getNetworkType(context);
        // Maps the connection type to the server's netType codes; for example, WIFI sends "4" and
        // 2G sends "1". A type outside these cases leaves netType out of the query.
        switch (netType) {
            case NRtcConstants.ConnectionType.CONNECTION_4G:
                param.put("netType", "3");
                break;
            case NRtcConstants.ConnectionType.CONNECTION_3G:
                param.put("netType", "2");
                break;
            case NRtcConstants.ConnectionType.CONNECTION_WIFI:
                param.put("netType", "4");
                break;
            case NRtcConstants.ConnectionType.CONNECTION_2G:
                param.put("netType", "1");
                break;
            case NRtcConstants.ConnectionType.CONNECTION_ETHERNET:
                param.put("netType", "5");
                break;
            case NRtcConstants.ConnectionType.CONNECTION_UNKNOWN:
                param.put("netType", "0");
                break;
            default:
                break;
        }
        if (multiSessionMode) {
            param.put("mode", "2");
        } else {
            param.put("mode", "1");
        }
        if (!TextUtils.isEmpty(liveUrl)) {
            param.put("live", "1");
        } else {
            param.put("live", "0");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{ ");
        // Non-debuggable apps log only the first three and last three characters of the key, so
        // "abcdefgh" appears as "abc***fgh".
        if (AppInfo.isDebuggable(context)) {
            sb.append("appkey:").append(appKey).append(" ");
        } else {
            sb.append("appkey:").append(appKey.substring(0, 3)).append("***").append(appKey.substring(appKey.length() - 3)).append(" ");
        }
        for (Map.Entry<String, String> entry : param.entrySet()) {
            sb.append(entry.getKey()).append(":").append(entry.getValue()).append(" ");
        }
        sb.append("}");
        OrcTrace.logInfo(TAG, sb.toString());

        // Set before the worker runs, so the mute methods can tell local from remote streams as
        // soon as join returns.
        this.localUid = uid;
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                String query;
                // Seconds since the epoch. The same value is sent as curtime and mixed into the
                // local checksum, so both come from one instant.
                long curtime = System.currentTimeMillis() / 1000;
                String checksum = token;
                if (TextUtils.isEmpty(token)) {
                    // Without a token, the checksum is the digest of appKey, uid and curtime
                    // joined by dots; for key "k", uid 42 and curtime 100 the input is "k.42.100".
                    checksum = DigestUtils.digest(appKey + "." + uid + "." + curtime);
                }

                StringBuilder sb = new StringBuilder();

                // appkey, checksum and curtime come first. The remaining pairs follow in HashMap
                // iteration order, which is not fixed.
                sb.append("appkey=").append(appKey);
                sb.append("&checksum=").append(checksum);
                sb.append("&curtime=").append(curtime);

                for (Map.Entry<String, String> entry : param.entrySet()) {
                    sb.append('&').append(entry.getKey()).append('=').append(entry.getValue());
                }

                // Logs only the first two and last two characters of the checksum.
                OrcTrace.logInfo(TAG, "curtime->" + curtime + ", sum->" + checksum.substring(0, 2) + "***" + checksum.substring(checksum.length() - 2, checksum.length()));
                query = sb.toString();

                String encodedQuery = null;
                try {
                    // The whole query, separators included, goes through UrlUtils.encode. An
                    // exception leaves encodedQuery null, which the loop below treats as the
                    // encode failure.
                    encodedQuery = UrlUtils.encode(query, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                boolean error = false;
                int errorCode = 0;
                String errMsg = "";

                // This runs once; each break leaves with an error code. Codes are -1 for encode,
                // -2 for no response, the HTTP status when it is not 200, -3 for an unparsable
                // body, the server's code when it is not 200, or -4 when the engine join fails.
                do {
                    if (TextUtils.isEmpty(encodedQuery)) {
                        error = true;
                        errorCode = -1;
                        errMsg = "encode query fail";
                        break;
                    }

                    // Sent as a POST with every value carried in the URL query string.
                    HttpUtil.HttpResponse response = HttpUtil.post(serverUrl + "?" + encodedQuery);
                    if (response == null) {
                        error = true;
                        errorCode = -2;
                        errMsg = "http response is null";
                        break;
                    }

                    // Only status 200 is accepted; any other status becomes the reported error
                    // code itself.
                    if (response.statusCode != 200) {
                        error = true;
                        errorCode = response.statusCode;
                        errMsg = "http failed ->" + response.statusCode;
                        break;
                    }

                    ServerConfig config = null;
                    String exception = "";
                    try {
                        // A parse exception leaves config null, and its message is appended to
                        // errMsg.
                        config = new ServerConfig(response.body);
                    } catch (Exception e) {
                        exception = e.getMessage();
                    }

                    if (config == null) {
                        error = true;
                        errorCode = -3;
                        errMsg = "parse config failed " + exception;
                        break;
                    }

                    // A reply can parse and still be refused. The server's own code, with its
                    // message, is then reported.
                    if (config.code != 200) {
                        error = true;
                        errorCode = config.code;
                        errMsg = "get config ->" + config.code + " # " + config.message;
                        break;
                    }

                    // success
                    channelId = config.channelId;

                    RtcConfig rtcConfig = new RtcConfig();
                    rtcConfig.rtc_type = rtcMode;
                    rtcConfig.user_id = uid;
                    rtcConfig.proxy = config.proxy;
                    rtcConfig.turn = config.turn;
                    rtcConfig.channel = config.channelId;
                    rtcConfig.user_type = 3;
                    rtcConfig.peer_user_type = 3;

                    // String.getBytes with no argument uses the platform default charset.
                    rtcConfig.encrypt_token = config.token.getBytes();
                    rtcConfig.encrypt_type = 0;

                    rtcConfig.audio_optional_param = config.audioOptionalParam;
                    rtcConfig.net_optional_param = config.netOptionalParam;
                    rtcConfig.video_optional_param = config.videoOptionalParam;

                    // A non-short-circuit AND of two booleans. For example, a requested true with
                    // recordEnabled false yields false, and the field keeps that value.
                    serverAudioRecord = serverAudioRecord & config.recordEnabled;
                    serverVideoRecord = serverVideoRecord & config.recordEnabled;

                    RtcParameters parameters = new RtcParameters();
                    parameters.setObject("key_server_audio_record", serverAudioRecord);
                    parameters.setObject("key_server_video_record", serverVideoRecord);

                    // Only the disabled case is written, so an enabled flag leaves the server's
                    // net_optional_param untouched. Missing nested objects are created first.
                    if (!p2pEnabled && AppInfo.isInternalApp(context)) {
                        if (rtcConfig.net_optional_param == null) {
                            rtcConfig.net_optional_param = new RtcConfig.NetOptionalParam();
                        }
                        if (rtcConfig.net_optional_param.p2p == null) {
                            rtcConfig.net_optional_param.p2p = new RtcConfig.NetOptionalParam.P2PStatus();
                        }
                        rtcConfig.net_optional_param.p2p.enable = p2pEnabled;
                    }

                    // The proxy is added on top of the server's network options, which are created
                    // when the server sent none.
                    if (networkProxy != null) {
                        if (rtcConfig.net_optional_param == null) {
                            rtcConfig.net_optional_param = new RtcConfig.NetOptionalParam();
                        }
                        RtcConfig.NetworkProxy proxy = new RtcConfig.NetworkProxy();
                        proxy.scheme = networkProxy.scheme;
                        proxy.userName = networkProxy.userName;
                        proxy.userPassword = networkProxy.userPassword;
                        proxy.host = networkProxy.host;
                        proxy.port = networkProxy.port;
                        rtcConfig.net_optional_param.networkProxy = proxy;
                    }

                    // The recording flags reach the engine before the join, so they apply to this
                    // session.
                    if (engine != null) {
                        engine.setParameters(parameters);
                    }


                    // The engine is joined only if the state is still joining. A leaveChannel
                    // during the HTTP request resets the state to idle, so the engine join is
                    // skipped and the state stays idle. The lock keeps leaveChannel from running
                    // between the check and the join.
                    synchronized (NRtcImpl.this) {
                        if (engine != null && channelState.get() == 2) {
                            // The state becomes joined only when the engine accepts the config; a
                            // false return becomes the engine-join error.
                            if (engine.joinChannel(rtcConfig)) {
                                channelState.set(3);
                            } else {
                                error = true;
                                errorCode = -4;
                                errMsg = "engine join failed";
                            }
                        }
                    }
                } while (false);


                if (error) {
                    OrcTrace.logError(TAG, "joint channel error {" + errMsg + "}");
                    // Back to idle so that a later join can start.
                    channelState.compareAndSet(2, 1);
                    // error is always true inside this branch, so the posted report always uses
                    // EVENT_JOIN.
                    final boolean finalError = error;
                    final int finalErrorCode = errorCode;
                    // Posted to the main thread, so onError reaches the app there rather than on
                    // the worker.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                reportError(finalError ? NRtcConstants.ErrorEvent.EVENT_JOIN : 0, finalErrorCode);
                            }
                        });
                    }
                }
            }
        });

        return 0;
    }


    @Override
    public final synchronized int leaveChannel() {
        int ret = -1;
        if (channelState.compareAndSet(3, 4)) {
            if (engine != null) {
                engine.leaveChannel();
                ret = 0;
            }
        }
        // Reset even when leave was called while joining, so the worker sees a state other than 2
        // and skips the engine join.
        channelState.set(1);

        return ret;
    }


    @Override
    public final boolean setRole(int role) {
        boolean ret = false;
        if (engine != null) {
            ret = engine.setRole(role);
        }
        return ret;
    }

    @Override
    public final int getRole() {
        int ret = 0;
        if (engine != null) {
            ret = engine.getRole();
        }
        return ret;
    }

    @Override
    public final int muteAudioStream(long uid, boolean mute) {
        int ret = -1;
        if (engine != null) {
            if (uid == localUid) {
                engine.muteLocalAudioStream(mute);
                ret = engine.localAudioStreamMuted() == mute ? 0 : -2;
            } else {
                engine.muteRemoteAudioStream(uid, mute);
                ret = engine.remoteAudioStreamMuted(uid) == mute ? 0 : -2;
            }
        }

        return ret;
    }

    @Override
    public final boolean audioStreamMuted(long uid) {
        boolean ret = false;

        if (engine != null) {
            if (uid == localUid) {
                ret = engine.localAudioStreamMuted();
            } else {
                ret = engine.remoteAudioStreamMuted(uid);
            }
        }

        return ret;

    }

    @Override
    public final int setSpeaker(boolean enabled) {
        int ret = -1;

        if (engine != null) {
            engine.setSpeaker(enabled);
            ret = speakerEnabled() == enabled ? 0 : -2;
        }

        return ret;
    }

    @Override
    public final boolean speakerEnabled() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.isSpeakerphoneOn();
    }

    @Override
    public final void setupVideoCanvas(long uid, NRtcVideoRender render, boolean enableSwitch, int renderType) {
        // The config is built even without an engine, but it is then dropped.
        RtcVideoCanvasConfig canvasConfig = new RtcVideoCanvasConfig(render, uid, enableSwitch, renderType);
        if (engine != null) {
            engine.setupVideoCanvas(canvasConfig);
        }
    }

    @Override
    public final int switchCamera() {
        int ret = -1;
        if (engine != null) {
            engine.switchCamera();
            ret = 0;
        }
        return ret;
    }

    @Override
    public final boolean hasMultipleCameras() {
        boolean ret = false;
        if (engine != null) {
            ret = engine.hasMultipleCameras();
        }

        return ret;
    }

    @Override
    public final boolean frontCameraIsUsing() {
        boolean ret = false;
        if (engine != null) {
            ret = engine.frontCameraIsUsing();
        }
        return ret;
    }

    @Override
    public final int setChannelMode(int mode) {
        int ret = -1;

        if (engine != null) {
            switch (mode) {
                case NRtcConstants.RtcMode.AUDIO:
                    ret = (engine.switchToAudioMode() ? 0 : -2);
                    break;
                case NRtcConstants.RtcMode.VIDEO:
                    ret = (engine.switchToVideoMode() ? 0 : -2);
                    break;
                default:
                    ret = -3;
                    break;
            }
        }

        return ret;
    }

    @Override
    public final int getChannelMode() {
        // Reports AUDIO when the engine is gone.
        int ret = NRtcConstants.RtcMode.AUDIO;
        if (engine != null) {
            ret = engine.getRtcMode();
        }
        return ret;
    }

    @Override
    public final int muteVideoStream(long uid, boolean mute) {
        int ret = -1;
        if (engine != null) {
            if (uid == localUid) {
                ret = engine.muteLocalVideoStream(mute) ? 0 : -2;
            } else {
                ret = engine.muteRemoteVideoStream(uid, mute) ? 0 : -2;
            }
        }

        return ret;
    }

    @Override
    public final boolean videoStreamMuted(long uid) {
        boolean ret = false;
        if (engine != null) {
            if (uid == localUid) {
                ret = engine.localVideoStreamMuted();
            } else {
                ret = engine.remoteVideoStreamMuted(uid);

            }
        }

        return ret;
    }

    @Override
    public final boolean startLocalRecording() {
        if (engine != null) {
            return engine.startLocalRecording();
        }
        return false;
    }

    @Override
    public final void stopLocalRecording() {
        if (engine != null) {
            engine.stopLocalRecording();
        }
    }

    @Override
    public final boolean isLocalRecording() {
        if (engine != null) {
            return engine.isLocalRecording();
        }
        return false;
    }

    @Override
    public final boolean takeSnapshot(long uid) {
        if (engine != null) {
            return engine.takeSnapshot(uid);
        }
        return false;
    }

    @Override
    public final boolean startLive() {
        if (engine != null) {
            return engine.startLive();
        }
        return false;
    }

    @Override
    public final boolean stopLive() {
        if (engine != null) {
            return engine.stopLive();
        }
        return false;
    }

    /**
     * Logs and forwards only while a callback is set, so after dispose errors are dropped
     * silently.
     */
    final void reportError(final int event, final int errorCode) {
        if (callback != null) {
            OrcTrace.logError(TAG, "onError(" + event + "#" + errorCode + ")");
            callback.onError(event, errorCode);
        }
    }


    @Override
    public final void onJoinedChannel(int resultCode, String uid, String audioServerAddress) {
        if (resultCode != 200) {
            reportError(NRtcConstants.ErrorEvent.EVENT_JOIN, resultCode);
            return;
        }

        if (callback != null) {
            callback.onJoinedChannel(channelId, audioServerAddress, uid);
        }
    }

    @Override
    public final void onLeaveChannel() {
        if (callback != null) {
            NRtcSessionStats stats = new NRtcSessionStats();
            if (engine != null) {
                RtcStatistic rtcStatistic = engine.getStatistic();
                if (rtcStatistic != null) {
                    if (rtcStatistic.trafficStat != null) {
                        stats.trafficStat = rtcStatistic.trafficStat;
                    }
                    if (rtcStatistic.voiceStatRXMap != null) {
                        stats.voiceStatRX.putAll(rtcStatistic.voiceStatRXMap);
                    }
                    if (rtcStatistic.voiceStatTX != null) {
                        stats.voiceStatTX = rtcStatistic.voiceStatTX;
                    }
                }
            }
            callback.onLeftChannel(stats);
        }
    }

    @Override
    public final void onUserJoined(long uid) {
        if (callback != null) {
            callback.onUserJoined(uid);
        }
    }

    @Override
    public final void onUserLeave(long uid, int event) {
        if (callback != null) {
            callback.onUserLeft(uid, event);
        }
    }

    @Override
    public final void onProtocolIncompatible(int level) {
        if (level == 0) {
            reportError(NRtcConstants.ErrorEvent.EVENT_LOCAL, NRtcConstants.ErrorCode.LOCAL_ERROR_VERSION_LOCAL_LOW);
        } else {
            reportError(NRtcConstants.ErrorEvent.EVENT_LOCAL, NRtcConstants.ErrorCode.LOCAL_ERROR_VERSION_REMOTE_LOW);
        }
    }

    @Override
    public final void onDisconnectServer() {
        reportError(NRtcConstants.ErrorEvent.EVENT_LOCAL, NRtcConstants.ErrorCode.LOCAL_ERROR_CHANNEL_DISCONNECTED);
    }

    @Override
    public final void onNetworkQuality(long uid, int quality) {
        if (callback != null) {
            callback.onNetworkQuality(uid, quality);
        }
    }

    @Override
    public final void onCallEstablished() {
        if (callback != null) {
            callback.onCallEstablished();
        }
    }

    @Override
    public final void onDeviceEvent(int deviceType, String deviceId) {
        if (callback != null) {
            callback.onDeviceEvent(deviceType, deviceId);
        }
    }

    @Override
    public final void onVideoFpsReported(long uid, int fps) {
        if (callback != null) {
            callback.onVideoFpsReported(uid, fps);
        }
    }

    @Override
    public final void onFirstVideoFrameRendered(long uid) {
        if (callback != null) {
            callback.onFirstVideoFrameRendered(uid);
        }
    }

    @Override
    public final void onVideoCapturerStarted(boolean started) {
        if (callback != null) {
            callback.onVideoCapturerStarted(started);
        }
    }

    @Override
    public final void onVideoCapturerStopped() {
        if (callback != null) {
            callback.onVideoCapturerStopped();
        }
    }

    @Override
    public final void onVideoFrameResolutionChanged(long uid, int width, int height, int rotate) {
        if (callback != null) {
            callback.onVideoFrameResolutionChanged(uid, width, height, rotate);
        }
    }

    @Override
    public final void onUserMuteAudio(long uid, boolean mute) {
        if (callback != null) {
            callback.onUserMuteAudio(uid, mute);
        }
    }

    @Override
    public final void onUserMuteVideo(long uid, boolean mute) {
        if (callback != null) {
            callback.onUserMuteVideo(uid, mute);
        }
    }

    @Override
    public final void onUserSwitchToAudio(long uid) {
        if (callback != null) {
            callback.onUserChangeMode(uid, NRtcConstants.RtcMode.AUDIO);
        }
    }

    @Override
    public final void onUserSwitchToVideo(long uid) {
        if (callback != null) {
            callback.onUserChangeMode(uid, NRtcConstants.RtcMode.VIDEO);
        }
    }

    @Override
    public final void onUserRecordStatusChange(long uid, boolean recording) {
        if (callback != null) {
            callback.onUserRecordStatusChange(uid, recording);
        }
    }

    @Override
    public final void onLocalRecordEnd(String[] path, int code) {
        if (callback != null) {
            callback.onLocalRecordEnd(path, code);
        }
    }

    @Override
    public final void onFirstVideoFrameAvailable(long uid) {
        if (callback != null) {
            callback.onFirstVideoFrameAvailable(uid);
        }
    }

    @Override
    public final void onConnectionTypeChanged(int type) {
        if (callback != null) {
            callback.onConnectionTypeChanged(type);
        }
    }

    @Override
    public final void onTakeSnapshotResult(long uid, boolean success, String path) {
        if (callback != null) {
            callback.onTakeSnapshotResult(uid, success, path);
        }
    }

    @Override
    public final int onVideoFrameFilter(NRtcVideoFrame frame) {
        if (callback != null) {
            return callback.onVideoFrameFilter(frame);
        }
        return 0;
    }

    @Override
    public final int onAudioFrameFilter(NRtcAudioFrame frame) {
        if (callback != null) {
            return callback.onAudioFrameFilter(frame);
        }

        return 0;
    }

    @Override
    public final void onAudioOutputDeviceChanged(int device) {
        if (callback != null) {
            callback.onAudioOutputDeviceChanged(device);
        }
    }

    @Override
    public final void onReportSpeaker(int count, long[] uids, int[] volum, int totalVolume) {
        if (callback != null) {
            callback.onReportSpeaker(count, uids, volum, totalVolume);
        }
    }

    @Override
    public final void onStartLiveResult(int code) {
        if (callback != null) {
            callback.onStartLiveResult(code);
        }
    }

    @Override
    public final void onStopLiveResult(int code) {
        if (callback != null) {
            callback.onStopLiveResult(code);
        }
    }
}
