/*
 * Runs one real-time call session by tying together a network engine, a voice engine, a video
 * engine, a recorder and audio device handling, and passes their events to the app's
 * IRtcEventHandler, mostly by posting to the main thread. The session moves through an integer
 * status: joinChannel sets it from 1 to 2, then to 3 on a successful login, and leaveChannel sets
 * it from 3 to 4 and back to 1. Media starts only after onConnected marks the call established.
 * User joins that arrive earlier are queued and replayed at that point. setParameters stores
 * values in fields and static settings, which joinChannel and the media start methods read later.
 */
package com.netease.nrtc.engine;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcCode;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcDeviceEvent;
import com.netease.nrtc.engine.rawapi.RtcMode;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcStatistic;
import com.netease.nrtc.engine.rawapi.RtcVideoCanvasConfig;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.net.auth_result;
import com.netease.nrtc.net.net_config;
import com.netease.nrtc.net.rtc_parameter;
import com.netease.nrtc.net.user_info;
import com.netease.nrtc.rec.RecordEngine;
import com.netease.nrtc.sdk.common.NRtcAudioFrame;
import com.netease.nrtc.sdk.common.NRtcVideoFrame;
import com.netease.nrtc.sdk.common.statistics.VoiceStatRX;
import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.AppInfo;
import com.netease.nrtc.util.DisplayUtils;
import com.netease.nrtc.util.FitSize;
import com.netease.nrtc.util.NativeLibLoader;
import com.netease.nrtc.util.OrientationListener;
import com.netease.nrtc.util.PermissionUtils;
import com.netease.nrtc.util.Preconditions;
import com.netease.nrtc.util.SdkVersion;
import com.netease.nrtc.util.bitrate.BitrateController;
import com.netease.nrtc.util.bitrate.BitrateRange;
import com.netease.nrtc.util.network.NetworkListener;
import com.netease.nrtc.util.network.NetworkMonitor;
import com.netease.nrtc.video2.HwCodecCompat;
import com.netease.nrtc.video2.VideoReceiverManager;
import com.netease.nrtc.video2.capture.camera.CameraManager;
import com.netease.nrtc.video2.codec.VideoCodecHelper;
import com.netease.nrtc.video2.engine.AspectRatios;
import com.netease.nrtc.video2.engine.EngineCallback;
import com.netease.nrtc.video2.engine.VideoEngine;
import com.netease.nrtc.video2.engine.VideoQualityPolicy;
import com.netease.nrtc.video2.engine.VideoSize;
import com.netease.nrtc.video2.engine.VideoSizeTable;
import com.netease.nrtc.video2.receiver.VideoReceiverBase;
import com.netease.nrtc.voice.AudioCallback;
import com.netease.nrtc.voice.VoiceEngineImpl;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.audio.AudioSettings;
import com.netease.nrtc.voice.codec.G711Codec;
import com.netease.nrtc.voice.codec.IlbcCodec;
import com.netease.nrtc.voice.codec.IsacCodec;
import com.netease.nrtc.voice.codec.OpusCodec;
import com.netease.nrtc.voice.codec.VoiceCodec;
import com.netease.nrtc.voice.device.DeviceOptions;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as both the public engine and the listener for every subsystem it creates. The network,
 * voice and video engines, the stats reporter, the recorder, the bitrate controller and the
 * network monitor all get this instance as their callback, so the event methods below run on those
 * subsystems' threads. Public calls are synchronized on this instance. Several network callbacks,
 * such as onLogin, onVideoRecv and onAudioRecv, are not synchronized and guard themselves with
 * status and callEstablished checks instead.
 */
public final class RtcEngineImpl extends IRtcEngine implements StatsReporter.Listener, MediaEngine, NetEngine.NetEngineListener, RecordEngine.StorageListener, BitrateController.BitrateChangeListener, NetworkListener, EngineCallback, AudioCallback {
    private Context context;
    /**
     * dispose sets this to null. Every posted callback checks it for null when it runs, so events
     * queued before dispose never reach the app.
     */
    private IRtcEventHandler eventHandler;
    /**
     * Handler bound to the main looper. App callbacks that start on engine threads are posted
     * through it, and the live-status refresh for one user type is delayed through it.
     */
    private Handler mainHandler;
    private AudioDeviceManager audioDeviceManager;
    private OrientationListener orientationListener;
    private StatsReporter statsReporter = null;
    private NetEngine netEngine;
    private VoiceEngineImpl voiceEngine;
    private VideoEngine videoEngine;
    private RecordEngine recorder;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    /**
     * Shared session state read from many threads. It is 1 at creation and after leaveChannel, 2
     * while joinChannel logs the config and logs in, 3 once login was accepted, and 4 while
     * leaveChannel tears down. Most event handlers act only at 3, and at 3 setParameters rejects
     * keys that are not allowed at runtime.
     */
    private AtomicInteger status = new AtomicInteger(1);
    /**
     * joinChannel sets this to the login result, and onLogin consumes it with compareAndSet, so
     * only the first login callback after a join counts as the join result. leaveChannel clears it
     * so a late callback is ignored.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * refreshLiveStatus sets this when a relogin is accepted. onLogin consumes it to tell a
     * reconnect from a join and to stay silent toward the app on a successful reconnect.
     */
    private AtomicBoolean liveRetrying = new AtomicBoolean(false);

    private RtcConfig config;
    /**
     * Local parameters sent to the server by buildNetConfig. joinChannel derives them from the
     * multi-mode flag and the video quality before it logs in.
     */
    private int audioParameter;
    private int videoParameter;
    private int videoResolution;
    /**
     * Codec parameters agreed with the peer, copied from rtc_parameter in onConnected.
     * startVoiceSend and startVideoSend use them to pick the send codecs, and every receive
     * channel uses the video one.
     */
    private int remoteAudioParameter;
    private int remoteVideoParameter;
    /**
     * Peer screen aspect ratio looked up in onConnected. Null means startVideoSend sets no crop
     * target.
     */
    private FitSize otherScreenResolution;
    /**
     * Starts at 11 and onConnected replaces it with the peer's value. key_video_quality clamps the
     * encode level to it.
     */
    private int remoteVideoResolution;
    /**
     * Resolution level the local camera encodes at. Once connected, it is at most the peer's
     * decode level.
     */
    private int videoEncodeResolution;

    /**
     * Starts at -1, so the first orientation report always counts as a change and is passed to the
     * video engine.
     */
    private int orientation = -1;

    // user id -> user state
    private Map<Long, UserState> userMap;
    // user id -> user info, kept until the call is established
    private Map<Long, user_info> pendingUsers = new HashMap<Long, user_info>();
    /**
     * A new one is made on each join. leaveChannel fills in the traffic and voice figures, and
     * getStatistic returns it only once status is back to 1.
     */
    private RtcStatistic statistic;
    /**
     * Elapsed-realtime stamp of the last key frame request sent to a peer. onRemoteKeyFrameRequest
     * uses it for throttling.
     */
    private long lastKeyFrameTime = 0L;
    /**
     * Latest code from onNetStateChange. A higher value makes the key frame throttle interval
     * longer.
     */
    private int networkQuality = 0;

    // config
    private boolean supportAudioRecord;
    private boolean supportVideoRecord;
    private boolean proximityEnabled;
    private boolean cropBeforeSend;
    private boolean rotateBeforeRender;
    private boolean defaultFrontCamera;
    private int videoQuality;
    /**
     * isAudience treats 1 as the audience role in multi mode. The constructor starts with 1, so a
     * multi-mode session sends nothing until setRole or the role parameter changes it.
     */
    private int role;
    private boolean multiMode;
    private boolean fpsReported;
    private int deviceRotation;
    private int rotationOffset;
    private boolean localVideoMuted;
    private boolean localAudioMuted;

    /**
     * onConnected sets this and leaveChannel clears it. Packet delivery, peer sync and user joins
     * wait for it, and joins that arrive before it is set go to pendingUsers.
     */
    private boolean callEstablished;
    private boolean liveMode;
    private String liveUrl;
    private int frameRate;
    /**
     * True from a start-live request until onStartLive or onStopLive reports back, and guarded by
     * liveLock. While it is true, startLive refuses, stopLive refuses and the live URL parameter
     * is ignored.
     */
    private boolean liveRunning = false;
    private final Object liveLock = new Object();

    /**
     * Directory of the latest local recording. stopRecorderImpl lists it to report the recorded
     * paths to the app.
     */
    private String recordDir;
    private String logDir;

    /**
     * Loads the network library and then the engine library. The constructor calls this before it
     * creates any engine object.
     */
    private void loadLibraries() {
        NativeLibLoader.loadLibrary(context, "nrtc_network");
        NativeLibLoader.loadLibrary(context, "nrtc_engine");
    }

    /**
     * Checks the inputs, loads the native libraries, sets up tracing, restores defaults and static
     * audio and video settings, then creates and initializes the net, voice and video engines.
     * Throws IllegalStateException below API 14 and RuntimeException when the net engine or the
     * native voice engine fails to initialize. Registration with the network monitor and the wake
     * locks also happen here, at construction rather than at join.
     */
    public RtcEngineImpl(Context context, IRtcEventHandler eventHandler, String logDir) {
        Preconditions.checkNotNull(context, "create rtc engine error [context is null]");
        Preconditions.checkNotNull(eventHandler, "create rtc engine error [callback is null]");
        Preconditions.checkNotNull(logDir, "create rtc engine error [log dir is null]");

        if (!SdkVersion.isAtLeast(14)) {
            throw new IllegalStateException("Rtc require sdk level 14!");
        }

        loadLibraries();

        // Stored in a static field, so each new engine overwrites the start time of any earlier
        // one.
        EngineTiming.startElapsedRealtime = SystemClock.elapsedRealtime();

        // Only the application context is kept, so the engine never holds on to an activity.
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.eventHandler = eventHandler;
        this.logDir = logDir;

        // This retain is balanced by the OrcTrace.release at the end of dispose.
        OrcTrace.retain();
        // Tracing is verbose only when the host app is both debuggable and internal. Otherwise it
        // logs at info level.
        OrcTrace.setTraceFilter(AppInfo.isDebuggable(this.context) && AppInfo.isInternalApp(this.context) ? OrcTrace.LogLevel.kTraceVerbose.level : OrcTrace.LogLevel.kTraceInfo.level);
        // With an empty log directory no trace file is set. Otherwise the directory is created if
        // missing and nrtc_engine.log is written inside it.
        if (!TextUtils.isEmpty(this.logDir)) {
            File file = new File(this.logDir);
            if (!file.exists()) {
                file.mkdirs();
            }

            OrcTrace.setTraceFile(new File(this.logDir, "nrtc_engine.log").getAbsolutePath(), false);
        }

        checkPermissions();
        OrcTrace.logInfo("RtcEngineImpl_J", "SDK:ver:" + versionName() + "." + versionCode() +
                ",rev:" + buildRevision() + ",branch:" + buildBranch() + ",date:" + buildDate() +
                ",server:" + serverEnv() + ",host:" + buildHost() + ",type:" + buildType());
        logHostInfo();

        // Every new engine starts from these defaults. setParameters can change them before
        // joinChannel reads them.
        this.supportAudioRecord = false;
        this.supportVideoRecord = false;
        this.proximityEnabled = true;
        this.cropBeforeSend = true;
        this.rotateBeforeRender = true;
        this.defaultFrontCamera = true;
        this.videoQuality = 0;
        this.role = 1;
        this.multiMode = false;
        this.fpsReported = false;
        this.deviceRotation = 0;
        this.rotationOffset = 0;
        this.localVideoMuted = false;
        this.localAudioMuted = false;
        this.liveMode = false;
        this.liveUrl = null;
        this.frameRate = 15;

        this.otherScreenResolution = null;
        this.remoteVideoResolution = 11;
        this.callEstablished = false;
        this.userMap = new ConcurrentHashMap<Long, UserState>();

        // static param init
        AudioSettings.aecEnabled = new AtomicBoolean(true);
        // New AtomicBoolean objects are assigned, not reset. Each engine therefore starts with
        // echo cancelling, noise suppression and gain control enabled with platform priority, and
        // with both hardware codec force flags off, whatever an earlier engine set.
        AudioSettings.nsEnabled = new AtomicBoolean(true);
        AudioSettings.agcEnabled = new AtomicBoolean(true);
        AudioSettings.aecPlatformPriority = new AtomicBoolean(true);
        AudioSettings.nsPlatformPriority = new AtomicBoolean(true);
        AudioSettings.agcPlatformPriority = new AtomicBoolean(true);
        VideoQualityPolicy.hwDecoderForced = new AtomicBoolean(false);
        VideoQualityPolicy.hwEncoderForced = new AtomicBoolean(false);
        // Decoders and encoders are prepared before the video engine is created.
        VideoCodecHelper.prepareDecoders();
        VideoCodecHelper.prepareEncoders();

        this.netEngine = new NetEngine(this);
        this.voiceEngine = new VoiceEngineImpl(this.context, this, this);
        this.videoEngine = new VideoEngine(this.context, this, this);

        // If the net engine fails to initialize, construction stops with an exception before any
        // other engine is set up.
        if (!Preconditions.logCallResult(this.netEngine.init(), "RtcEngineImpl_J", "net#init")) {
            throw new RuntimeException("net engine init error");
        }

        VoiceEngineImpl voice = this.voiceEngine;
        boolean voiceCreated;
        // Only this call site acquires the native voice engine with true. The others, including
        // the device observer below, pass false. The engine is then initialized with the device's
        // low-latency flag, frames per buffer and sample rate, and any nonzero init result counts
        // as failure.
        if (voiceCreated = voice.nativeEngine.acquire(true)) {
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            voiceCreated = nativeEngine.init(nativeEngine.nativeHandle, true, true, true,
                    voice.deviceInfo.lowLatency, voice.deviceInfo.framesPerBuffer, voice.deviceInfo.sampleRate) == 0;
        }
        if (!Preconditions.logCallResult(voiceCreated, "RtcEngineImpl_J", "voe#create")) {
            throw new RuntimeException("voe create error");
        }
        // The video engine has no separate init step here. Its creation is only logged as
        // successful.
        if (this.videoEngine != null) {
            Preconditions.logCallResult(true, "RtcEngineImpl_J", "vie#create");
        }

        this.statsReporter = new StatsReporter(this);
        this.recorder = new RecordEngine(this, this.videoEngine, this.voiceEngine);

        // NetworkMonitor is one shared instance, created lazily on first use. This engine adds
        // itself as a listener here and removes itself in dispose.
        if (NetworkMonitor.instance == null) {
            NetworkMonitor.instance = new NetworkMonitor(context);
        }
        NetworkMonitor.addListener(this);

        // The Wi-Fi and CPU wake locks are taken at construction and released only in dispose, not
        // per call.
        updateWakeLocks(true);

        // Runs when the routed audio device changes. Each device maps to an AECM mode for the
        // native voice engine and an output type reported to the app, and any other device gets
        // the earpiece values. release is called after the acquire attempt whether or not it
        // succeeded, which is the pattern every native voice call in this class follows.
        this.audioDeviceManager = new AudioDeviceManager(this.context, new AudioDeviceManager.AudioDeviceObserver() {
            @Override
            public final void onAudioDeviceChanged() {
                AudioDeviceManager.AudioDevice currentDevice = RtcEngineImpl.this.audioDeviceManager.currentDevice;
                int aecMode;
                int outputType;
                switch (currentDevice) {
                    case EARPIECE:
                        aecMode = 2;
                        outputType = 2;
                        break;
                    case SPEAKER_PHONE:
                        aecMode = 4;
                        outputType = 0;
                        break;
                    case WIRED_HEADSET:
                        aecMode = 1;
                        outputType = 1;
                        break;
                    case BLUETOOTH_HEADSET:
                        aecMode = 1;
                        outputType = 3;
                        break;
                    default:
                        aecMode = 2;
                        outputType = 2;
                        break;
                }
                if (RtcEngineImpl.this.voiceEngine != null) {
                    VoiceEngineImpl voice = RtcEngineImpl.this.voiceEngine;
                    if (voice.nativeEngine.acquire(false)) {
                        VoiceEngineNative nativeEngine = voice.nativeEngine;
                        nativeEngine.setAecmMode(nativeEngine.nativeHandle, aecMode);
                    }
                    voice.nativeEngine.release();
                }
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onAudioOutputDeviceChanged(outputType);
                }
            }
        });
        // Converts a sensor orientation index to degrees, adds the fixed rotation offset, and
        // passes the result to the video engine only when it differs from the last value.
        // joinChannel registers the sensor and leaveChannel unregisters it.
        this.orientationListener = new OrientationListener(context, this.mainHandler) {
            @Override
            public final void onOrientationChanged(int orientation) {
                // map the reported orientation index to degrees
                int rotation = 0;
                switch (orientation) {
                    case 0:
                        rotation = 0;
                        break;
                    case 1:
                        rotation = 270;
                        break;
                    case 2:
                        rotation = 180;
                        break;
                    case 3:
                        rotation = 90;
                        break;
                    default:
                        break;
                }

                // Example: index 1 gives 270. With an offset that converts to 180 degrees, the
                // result is (270 + 180) % 360 = 90.
                int result = (rotation + DisplayUtils.rotationToDegrees(RtcEngineImpl.this.rotationOffset)) % 360;

                if (result != RtcEngineImpl.this.orientation) {
                    RtcEngineImpl.this.orientation = result;
                    OrcTrace.logInfo("RtcEngineImpl_J", "orientationChanged -> " + RtcEngineImpl.this.orientation);
                    if (RtcEngineImpl.this.videoEngine != null) {
                        RtcEngineImpl.this.videoEngine.setLocalRotation(RtcEngineImpl.this.orientation);
                    }
                }
            }
        };
    }

    /**
     * Only logs each missing permission by name and skips empty entries. Construction goes on
     * without the permissions.
     */
    private void checkPermissions() {
        List<String> neededPermission = PermissionUtils.getMissingPermissions(this.context);
        if (neededPermission.isEmpty()) {
            OrcTrace.logInfo("RtcEngineImpl_J", "permission is OK");
            return;
        }

        for (String permission : neededPermission) {
            if (!TextUtils.isEmpty(permission)) {
                OrcTrace.logError("RtcEngineImpl_J", "permission miss : " + permission);
            }
        }
    }

    /**
     * Takes or drops the Wi-Fi lock and the partial wake lock together. Without the wake lock
     * permission, neither lock is touched. Both locks are not reference counted, so one release
     * frees each lock however many times acquire ran.
     */
    private void updateWakeLocks(boolean enable) {
        if (!PermissionUtils.hasWakeLockPermission(this.context)) {
            return;
        }
        {
            OrcTrace.logInfo("RtcEngineImpl_J", (enable ? "acquire" : "release") + " high performance wifi lock");
            if (enable) {
                WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
                // A new Wi-Fi lock is created on every enable. It uses high-performance mode from
                // API 12 and full mode below that.
                this.wifiLock = wifiManager.createWifiLock(SdkVersion.isAtLeast(12) ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, "nrtc.voip.wifilock");
                this.wifiLock.setReferenceCounted(false);

                // The Wi-Fi lock is acquired only while Wi-Fi is getting an IP address or is
                // connected. On mobile data the lock is created but not held.
                if (!this.wifiLock.isHeld()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                        if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR || state == NetworkInfo.DetailedState.CONNECTED) {
                            this.wifiLock.acquire();
                        }
                    }
                }
            } else if (this.wifiLock != null && this.wifiLock.isHeld()) {
                this.wifiLock.release();
                this.wifiLock = null;
            }
        }
        {
            OrcTrace.logInfo("RtcEngineImpl_J", (enable ? "acquire" : "release") + " partial wake lock");
            if (enable) {
                PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
                // The wake lock object is kept and reused across enables. It is set to null only
                // after it has been released.
                if (this.wakeLock == null) {
                    this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nrtc.voip.wakelock");
                    this.wakeLock.setReferenceCounted(false);
                }

                if (!this.wakeLock.isHeld()) {
                    this.wakeLock.acquire();
                }
            } else if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
                this.wakeLock = null;
            }
        }
    }

    /**
     * Logs the host package, version, target SDK, debuggable and large-heap flags, plus the device
     * make, model, SDK level and ABIs. Any exception while reading package info produces a single
     * Host Unknown line instead.
     */
    private void logHostInfo() {
        try {
            PackageInfo pinfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            String packageName = pinfo.packageName;
            String versionName = pinfo.versionName;
            int versionCode = pinfo.versionCode;
            int targetSdkVersion = pinfo.applicationInfo.targetSdkVersion;
            // Build.SUPPORTED_ABIS exists from API 21. Older devices report only the single
            // CPU_ABI.
            String[] abis = SdkVersion.isAtLeast(21) ? Build.SUPPORTED_ABIS : new String[]{Build.CPU_ABI};
            StringBuilder abiBuilder = new StringBuilder();
            abiBuilder.append("SUPPORTED_ABIS:[ ");
            if (abis != null) {
                for (String abi : abis) {
                    abiBuilder.append(abi).append(" ");
                }
            }
            abiBuilder.append("]");
            String appInfo = "Host App->{[" + packageName + "]#version:" + versionName + "#build:" + versionCode + "#targetSdkVer:" + targetSdkVersion + "#debuggable:" + AppInfo.isDebuggable(this.context) + "#largeheap:";
            Preconditions.checkNotNull(this.context);
            OrcTrace.logInfo("RtcEngineImpl_J", appInfo + ((this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0) + "}");
            OrcTrace.logInfo("RtcEngineImpl_J", "Host Device->{MANUFACTURER:" + Build.MANUFACTURER + "#MODEL:" + Build.MODEL + "#VERSION.SDK_INT:" + Build.VERSION.SDK_INT + "#" + abiBuilder.toString() + "}");
        } catch (Exception e) {
            OrcTrace.logInfo("RtcEngineImpl_J", "Host -> {Unknown}");
        }
    }

    /**
     * Audience means multi mode with role 1. A one-to-one call never counts as audience, whatever
     * the role.
     */
    private boolean isAudience() {
        if (!this.multiMode || this.role != 1) {
            return false;
        }
        return true;
    }

    // ------------------prop----------------------------

    @Override
    public synchronized RtcParameters getParameters(RtcParameters needParam) {
        // With a null argument, every readable key in the list below is queried; otherwise only
        // the keys of the given object are queried. Keys whose value comes back null, including
        // unknown keys, are left out of the result. key_video_max_bitrate is not in the default
        // list but is returned when asked for explicitly.
        RtcParameters ret = new RtcParameters();
        List<String> keys = new ArrayList<String>();

        if (needParam == null) {
            keys.add("key_video_encoder_mode");
            keys.add("key_video_decoder_mode");
            keys.add("key_video_supported_hw_decoder");
            keys.add("key_video_supported_hw_encoder");
            keys.add("key_video_mute_local_stream");
            keys.add("key_video_quality");
            keys.add("key_video_crop_before_send");
            keys.add("key_video_rotate_before_rending");
            keys.add("key_video_default_front_camera");
            keys.add("key_video_fps_reported");
            keys.add("key_audio_call_proximity");
            keys.add("key_audio_mute_local_stream");
            keys.add("key_audio_effect_acoustic_echo_canceler");
            keys.add("key_audio_effect_automatic_gain_control");
            keys.add("key_audio_effect_noise_suppressor");
            keys.add("key_session_multi_mode_user_role");
            keys.add("key_session_multi_mode");
            keys.add("key_server_audio_record");
            keys.add("key_server_video_record");
            keys.add("key_device_default_rotation");
            keys.add("key_device_rotation_fixed_offset");
            keys.add("key_session_live_mode");
            keys.add("key_session_live_url");
            keys.add("key_video_frame_rate");
            keys.add("key_monster_mode");
            keys.add("key_monster_supported");
            keys.add("key_video_system_preview");
            keys.add("key_video_frame_filter");
            keys.add("key_audio_frame_filter");
            keys.add("key_audio_report_speaker");
        } else {
            keys.addAll(needParam.keys());
        }

        for (String key : keys) {
            if (getParameterValue(key) != null) {
                ret.setObject(key, getParameterValue(key));
            }
        }

        return ret;
    }

    /**
     * Applies a batch of parameters. Values are stored in fields or static settings, and a few
     * keys also act at once on the running engines. An empty parameter object returns without
     * doing anything, and a null one fails the argument check.
     */
    @Override
    public synchronized void setParameters(RtcParameters param) {
        Preconditions.checkArgument(param != null, "RtcParameters is null");
        Set keySet = param.keys();
        if (keySet.size() == 0) {
            return;
        }
        // Keys and values are copied first so that the runtime check below can reject the whole
        // batch before any value is applied.
        String[] pks = new String[keySet.size()];
        Object[] pvs = new Object[keySet.size()];

        int i = 0;
        for (Object key : keySet) {
            String pkey = (String) key;
            Object pvalue = param.getObject(pkey);

            pks[i] = pkey;
            pvs[i] = pvalue;

            i++;
        }

        // At status 3, if even one key is not marked as allowed at runtime,
        // IllegalArgumentException is thrown and no value of the batch is applied.
        if (status.get() == 3) {
            for (String key : pks) {
                if (!RtcParameters.supportRuntime(key)) {
                    throw new IllegalArgumentException("Rtc Engine is running, param unsupported runtime");
                }
            }
        }

        for (int j = 0; j < pks.length; j++) {
            String key = pks[j];
            Object value = pvs[j];

            OrcTrace.logInfo("RtcEngineImpl_J", "set parameter: [" + key.toUpperCase() + ", " + value + "]");

            if (value == null) {
                OrcTrace.logInfo("RtcEngineImpl_J", "ignore parameter: [" + key.toUpperCase() + "]");
                continue;
            }

            // Each value is cast to the type its key expects. A value of the wrong type throws
            // ClassCastException at that key, and the keys before it in the batch stay applied.
            switch (key) {
                case "key_video_encoder_mode":
                    // Auto and software clear the forced flag, and hardware sets it. An unknown
                    // mode string leaves the policy unchanged, but during a call the encoder is
                    // still restarted.
                    switch ((String) value) {
                        case "media_codec_auto":
                            VideoQualityPolicy.hwEncoderForced.set(false);
                            VideoQualityPolicy.setHwEncoder(true);
                            break;
                        case "media_codec_software":
                            VideoQualityPolicy.hwEncoderForced.set(false);
                            VideoQualityPolicy.setHwEncoder(false);
                            break;
                        case "media_codec_hardware":
                            VideoQualityPolicy.hwEncoderForced.set(true);
                            VideoQualityPolicy.setHwEncoder(true);
                            break;
                        default:
                            break;
                    }
                    // Only during a call (status 3) is the running codec restarted so the new
                    // choice takes effect. Before a call, the policy is simply read when video
                    // starts.
                    if (this.status.get() == 3) {
                        this.videoEngine.restartCodec(true);
                    }
                    break;
                case "key_video_decoder_mode":
                    switch ((String) value) {
                        case "media_codec_auto":
                            VideoQualityPolicy.hwDecoderForced.set(false);
                            VideoQualityPolicy.setHwDecoder(true);
                            break;
                        case "media_codec_software":
                            VideoQualityPolicy.hwDecoderForced.set(false);
                            VideoQualityPolicy.setHwDecoder(false);
                            break;
                        case "media_codec_hardware":
                            VideoQualityPolicy.hwDecoderForced.set(true);
                            VideoQualityPolicy.setHwDecoder(true);
                            break;
                        default:
                            break;
                    }
                    if (this.status.get() == 3) {
                        this.videoEngine.restartCodec(false);
                    }
                    break;
                case "key_server_audio_record":
                    this.supportAudioRecord = (Boolean) value;
                    break;
                case "key_server_video_record":
                    this.supportVideoRecord = (Boolean) value;
                    break;
                case "key_audio_call_proximity":
                    this.proximityEnabled = (Boolean) value;
                    break;
                case "key_video_quality":
                    this.videoQuality = (Integer) value;
                    // While video runs, the new quality takes effect at once. The quality is
                    // mapped to a resolution level, which is clamped by the peer's decode level
                    // before the size is looked up. Example: a mapped level of 9 against the
                    // peer's 11 gives min 9, and that size is set.
                    if (this.videoEngine.engineImpl.isRunning()) {
                        int resolutionLevel = VideoQualityPolicy.levelToResolutionLevel(this.videoQuality, VideoQualityPolicy.chooseResolutionLevel(this.context, this.multiMode));
                        VideoSize videoSize = VideoSizeTable.get(Math.min(this.remoteVideoResolution, resolutionLevel));
                        this.videoEngine.engineImpl.setResolution(videoSize.width, videoSize.height);
                    }
                    break;
                case "key_video_crop_before_send":
                    this.cropBeforeSend = (Boolean) value;
                    if (this.status.get() == 3) {
                        this.videoEngine.setCropBeforeSend(this.cropBeforeSend);
                    }
                    break;
                case "key_video_rotate_before_rending":
                    this.rotateBeforeRender = (Boolean) value;
                    if (this.status.get() == 3) {
                        this.videoEngine.setRotateBeforeRender(this.rotateBeforeRender);
                    }
                    break;
                case "key_video_default_front_camera":
                    this.defaultFrontCamera = (Boolean) value;
                    break;
                case "key_audio_mute_local_stream":
                    this.localAudioMuted = (Boolean) value;
                    break;
                case "key_video_mute_local_stream":
                    this.localVideoMuted = (Boolean) value;
                    break;
                case "key_session_multi_mode_user_role":
                    this.role = (Integer) value;
                    break;
                case "key_session_multi_mode":
                    this.multiMode = (Boolean) value;
                    break;
                case "key_video_fps_reported":
                    this.fpsReported = (Boolean) value;
                    break;
                // The maximum video bitrate goes straight to the shared bitrate controller and is
                // not stored in this engine.
                case "key_video_max_bitrate":
                    int max = ((Integer) value).intValue();
                    BitrateController.getInstance().setVideoMaxBitrate(max);
                    break;
                // Disable clears only the enabled flag and keeps the last priority. The two
                // priority modes enable the effect and choose platform or SDK processing.
                // startVoiceSend reads these flags when it configures the recorder and the native
                // engine.
                case "key_audio_effect_acoustic_echo_canceler":
                    switch ((String) value) {
                        case "audio_effect_mode_disable":
                            AudioSettings.aecEnabled.set(false);
                            break;
                        case "audio_effect_mode_platform_builtin_priority":
                            AudioSettings.aecEnabled.set(true);
                            AudioSettings.aecPlatformPriority.set(true);
                            break;
                        case "audio_effect_mode_sdk_builtin_priority":
                            AudioSettings.aecEnabled.set(true);
                            AudioSettings.aecPlatformPriority.set(false);
                            break;
                        default:
                            break;
                    }
                    break;
                case "key_audio_effect_automatic_gain_control":
                    switch ((String) value) {
                        case "audio_effect_mode_disable":
                            AudioSettings.agcEnabled.set(false);
                            break;
                        case "audio_effect_mode_platform_builtin_priority":
                            AudioSettings.agcEnabled.set(true);
                            AudioSettings.agcPlatformPriority.set(true);
                            break;
                        case "audio_effect_mode_sdk_builtin_priority":
                            AudioSettings.agcEnabled.set(true);
                            AudioSettings.agcPlatformPriority.set(false);
                            break;
                        default:
                            break;
                    }
                    break;
                case "key_audio_effect_noise_suppressor":
                    switch ((String) value) {
                        case "audio_effect_mode_disable":
                            AudioSettings.nsEnabled.set(false);
                            break;
                        case "audio_effect_mode_platform_builtin_priority":
                            AudioSettings.nsEnabled.set(true);
                            AudioSettings.nsPlatformPriority.set(true);
                            break;
                        case "audio_effect_mode_sdk_builtin_priority":
                            AudioSettings.nsEnabled.set(true);
                            AudioSettings.nsPlatformPriority.set(false);
                            break;
                        default:
                            break;
                    }
                    break;
                case "key_device_default_rotation":
                    this.deviceRotation = (Integer) value;
                    break;
                case "key_device_rotation_fixed_offset":
                    this.rotationOffset = (Integer) value;
                    break;
                case "key_session_live_mode":
                    this.liveMode = (Boolean) value;
                    break;
                // While a live start is pending, the new URL is dropped and continue moves on to
                // the next key. Otherwise it is stored. During a call with net state 1 it is also
                // sent to the network layer at once, and before a join buildNetConfig picks it up.
                case "key_session_live_url":
                    String url = (String) value;
                    synchronized (this.liveLock) {
                        if (this.liveRunning) {
                            OrcTrace.logInfo("RtcEngineImpl_J", "ignore update live url");
                            continue;
                        }
                    }

                    this.liveUrl = url;
                    if (status.get() == 3) {
                        if (this.netEngine.state.get() == 1) {
                            Netlib.setLiveUrl(this.liveUrl);
                        }
                    }
                    break;
                case "key_video_frame_rate":
                    this.frameRate = (Integer) value;
                    break;
                case "key_monster_mode":
                    HwCodecCompat.activate(((Boolean) value).booleanValue());
                    break;
                // This key can only be written. getParameterValue has no case for it and reports
                // it as unsupported.
                case "key_video_preview_display":
                    this.videoEngine.engineImpl.setPreviewDisplay((SurfaceView) value);
                    break;
                case "key_video_frame_filter":
                    this.videoEngine.engineImpl.setFrameFilterEnabled((Boolean) value);
                    break;
                case "key_audio_frame_filter": {
                    boolean enabled = (Boolean) value;
                    OrcTrace.logInfo("VoiceEngine_J", "frame filter -> " + enabled);
                    this.voiceEngine.frameFilterEnabled.set(enabled);
                    break;
                }
                // Written straight to the native voice engine rather than to a field, so it takes
                // effect only if acquire returns true. getParameterValue reads it back from the
                // native engine the same way.
                case "key_audio_report_speaker": {
                    boolean enabled = (Boolean) value;
                    VoiceEngineImpl voice = this.voiceEngine;
                    if (voice.nativeEngine.acquire(false)) {
                        VoiceEngineNative nativeEngine = voice.nativeEngine;
                        nativeEngine.enableReportSpeaker(nativeEngine.nativeHandle, enabled);
                    }
                    voice.nativeEngine.release();
                    break;
                }
                default:
                    OrcTrace.logError("RtcEngineImpl_J", "set parameter [" + key.toUpperCase() + "] unsupported!");
                    break;
            }
        }
    }

    /**
     * Returns the current value of one parameter, boxed, or null for a key it does not handle.
     * Several keys report the live state of the engines rather than the stored field.
     */
    private Object getParameterValue(String key) {
        switch (key) {
            case "key_video_encoder_mode":
                // During a call, the encoder mode reports what the running encoder actually uses
                // and is never auto. Outside a call it reports hardware if hardware is supported
                // and forced, auto if supported and preferred, and software otherwise.
                if (this.status.get() == 3) {
                    return this.videoEngine.engineImpl.isHwEncoding() ? "media_codec_hardware" : "media_codec_software";
                } else if (VideoCodecHelper.isHwEncoderSupported()) {
                    if (VideoQualityPolicy.hwEncoderForced.get()) {
                        return "media_codec_hardware";
                    }
                    if (VideoCodecHelper.isHwEncoderPreferred()) {
                        return "media_codec_auto";
                    }
                }
                return "media_codec_software";
            case "key_video_decoder_mode":
                // In a one-to-one call, the decoder mode is read for the first user id that is not
                // the local one. With no remote user, the id stays 0.
                if (this.status.get() == 3 && !this.multiMode) {
                    long remoteUid = 0L;
                    for (Long uid : this.userMap.keySet()) {
                        if (uid != this.config.user_id) {
                            remoteUid = uid;
                            break;
                        }
                    }
                    return this.videoEngine.receiverManager.isHwDecoding(remoteUid) ? "media_codec_hardware" : "media_codec_software";
                } else if (VideoCodecHelper.isHwDecoderSupported()) {
                    if (VideoQualityPolicy.hwDecoderForced.get()) {
                        return "media_codec_hardware";
                    }
                    if (VideoCodecHelper.isHwDecoderPreferred()) {
                        return "media_codec_auto";
                    }
                }
                return "media_codec_software";
            case "key_video_supported_hw_encoder":
                return VideoCodecHelper.isHwEncoderSupported();
            case "key_video_supported_hw_decoder":
                return VideoCodecHelper.isHwDecoderSupported();
            case "key_audio_effect_acoustic_echo_canceler":
                return AudioSettings.aecEnabled.get() ? (AudioSettings.aecPlatformPriority.get() ? "audio_effect_mode_platform_builtin_priority" : "audio_effect_mode_sdk_builtin_priority") : "audio_effect_mode_disable";
            case "key_audio_effect_automatic_gain_control":
                return AudioSettings.agcEnabled.get() ? (AudioSettings.agcPlatformPriority.get() ? "audio_effect_mode_platform_builtin_priority" : "audio_effect_mode_sdk_builtin_priority") : "audio_effect_mode_disable";
            case "key_audio_effect_noise_suppressor":
                return AudioSettings.nsEnabled.get() ? (AudioSettings.nsPlatformPriority.get() ? "audio_effect_mode_platform_builtin_priority" : "audio_effect_mode_sdk_builtin_priority") : "audio_effect_mode_disable";
            case "key_server_audio_record":
                return this.supportAudioRecord;
            case "key_server_video_record":
                return this.supportVideoRecord;
            case "key_audio_call_proximity":
                return this.proximityEnabled;
            case "key_video_quality":
                // While video runs, this reports the engine's current quality, which
                // onBitrateChanged may have changed since the parameter was set.
                if (this.videoEngine.engineImpl.isRunning()) {
                    return this.videoEngine.engineImpl.getVideoQuality();
                }
                return this.videoQuality;
            case "key_video_crop_before_send":
                return this.cropBeforeSend;
            case "key_video_rotate_before_rending":
                return this.rotateBeforeRender;
            case "key_video_default_front_camera":
                return this.defaultFrontCamera;
            case "key_audio_mute_local_stream":
                return this.localAudioMuted;
            case "key_video_mute_local_stream":
                return this.localVideoMuted;
            case "key_session_multi_mode_user_role":
                return this.role;
            case "key_session_multi_mode":
                return this.multiMode;
            case "key_video_fps_reported":
                return this.fpsReported;
            case "key_device_default_rotation":
                return this.deviceRotation;
            case "key_device_rotation_fixed_offset":
                return this.rotationOffset;
            case "key_video_max_bitrate":
                return BitrateController.getInstance().getSuggestedBitrate().max;
            case "key_session_live_mode":
                return this.isLiveMode();
            case "key_session_live_url":
                return this.liveUrl;
            case "key_video_frame_rate":
                return this.frameRate;
            case "key_monster_mode":
                return HwCodecCompat.isActivated();
            case "key_monster_supported":
                return HwCodecCompat.isSupportedDevice();
            case "key_video_system_preview":
                return HwCodecCompat.hasFlag(128L);
            case "key_video_frame_filter":
                return this.videoEngine.engineImpl.isFrameFilterEnabled();
            case "key_audio_frame_filter":
                return this.voiceEngine.frameFilterEnabled.get();
            case "key_audio_report_speaker": {
                VoiceEngineImpl voice = this.voiceEngine;
                boolean enabled = false;
                if (voice.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voice.nativeEngine;
                    enabled = nativeEngine.isReportSpeaker(nativeEngine.nativeHandle);
                }
                voice.nativeEngine.release();
                return enabled;
            }
            default:
                OrcTrace.logError("RtcEngineImpl_J", "get parameter [" + key.toUpperCase() + "] unsupported!");
                return null;
        }
    }

    // ------------------impl IRtcEngine--------------------

    @Override
    public synchronized void dispose() {
        // Tears down every subsystem even when the net engine reports that it could not uninit.
        // Only after everything is released and tracing is closed does it throw
        // IllegalStateException, telling the caller to leave the channel first. The engine cannot
        // be used afterwards, because its engines, reporter, recorder and handler fields are null.
        OrcTrace.logInfo("RtcEngineImpl_J", "dispose");

        boolean needLeave = !this.netEngine.uninit();

        VoiceEngineImpl voice = this.voiceEngine;
        OrcTrace.logInfo("VoiceEngine_J", "dispose start");
        if (voice.sender != null) {
            voice.sender.stop();
        }
        voice.nativeEngine.release();
        OrcTrace.logInfo("VoiceEngine_J", "dispose done");

        VideoEngine video = this.videoEngine;
        OrcTrace.logInfo("VideoEngine2_J", "vie2 dispose start");
        video.engineImpl.dispose();
        VideoReceiverManager receivers = video.receiverManager;
        // Receivers are released and cleared under the write lock. onVideoRecv holds the read lock
        // while it feeds a receiver, so it cannot reach one that is being released.
        try {
            receivers.lock.writeLock().lock();
            for (Object item : receivers.receivers.values()) {
                VideoReceiverBase receiver = (VideoReceiverBase) item;
                if (receiver != null) {
                    receiver.release();
                }
            }
            receivers.receivers.clear();
            receivers.worker.quit();
        } finally {
            receivers.lock.writeLock().unlock();
        }
        video.engineImpl = null;
        video.receiverManager = null;
        video.renderResources.release();
        video.renderResources = null;
        OrcTrace.logInfo("VideoEngine2_J", "vie2 dispose done");

        this.statsReporter.stop();
        this.audioDeviceManager.close();
        this.recorder.shutdown();

        // Removes this engine from the shared network monitor and releases the shared bitrate
        // controller. Both outlive this instance.
        NetworkMonitor.removeListener(this);
        BitrateController.getInstance().release();
        updateWakeLocks(false);

        this.voiceEngine = null;
        this.videoEngine = null;
        this.statsReporter = null;
        this.audioDeviceManager = null;
        this.recorder = null;
        this.orientationListener = null;
        this.eventHandler = null;

        OrcTrace.logInfo("RtcEngineImpl_J", "dispose done");
        OrcTrace.release();

        if (needLeave) {
            throw new IllegalStateException("need leave channel before dispose");
        }
    }

    /**
     * Checks the config, moves status from 1 to 2, logs the config, stores it, sets up bitrate and
     * video defaults, then logs in. Returns true when the login was accepted; status is then 3 and
     * monitoring has started. On a failed login status goes back to 1. The call becomes
     * established later, in onConnected.
     */
    @Override
    public synchronized boolean joinChannel(RtcConfig rtcConfig) {
        OrcTrace.logInfo("RtcEngineImpl_J", "joinChannel");

        Preconditions.checkNotNull(rtcConfig, "join channel error [config is null]");
        // Each invalid field throws IllegalArgumentException before status changes, so a bad
        // config leaves the engine state untouched.
        if (rtcConfig.rtc_type != RtcMode.VIDEO && rtcConfig.rtc_type != RtcMode.VOICE) {
            throw new IllegalArgumentException("RtcConfig invalid [rtc_type]");
        }
        if (rtcConfig.user_id <= 0L) {
            throw new IllegalArgumentException("RtcConfig invalid [id]");
        }
        if (rtcConfig.turn == null || rtcConfig.turn.size() == 0) {
            throw new IllegalArgumentException("RtcConfig invalid [turn]");
        }
        if (rtcConfig.channel == 0L) {
            throw new IllegalArgumentException("RtcConfig invalid [channel]");
        }
        // user_type passes if its low byte is 201, or if it equals 101, 1, 0, 2 or 3. Example: 457
        // (0x1C9) has low byte 201 and passes, while 4 fails.
        if ((rtcConfig.user_type & 0xff) != 201 && rtcConfig.user_type != 101 && rtcConfig.user_type != 1 && rtcConfig.user_type != 0 && rtcConfig.user_type != 2 && rtcConfig.user_type != 3) {
            throw new IllegalArgumentException("RtcConfig invalid [user_type]");
        }
        if (rtcConfig.encrypt_token == null) {
            throw new IllegalArgumentException("RtcConfig invalid [encrypt_token]");
        }
        if (rtcConfig.encrypt_type != 1 && rtcConfig.encrypt_type != 2 && rtcConfig.encrypt_type != 0) {
            throw new IllegalArgumentException("RtcConfig invalid [encrypt_type]");
        }

        // Only one join can proceed. A call made while status is not 1, including during a call or
        // a leave, logs an error and returns false.
        if (!this.status.compareAndSet(1, 2)) {
            OrcTrace.logError("RtcEngineImpl_J", "joinChannel error (status not stop)");
            return false;
        }

        {
            // The encryption token is never written to the log. The line prints a fixed mask in
            // its place.
            OrcTrace.logInfo("Config_J", "type:" + rtcConfig.rtc_type + ", user_id:" + rtcConfig.user_id +
                    ", user_type:" + rtcConfig.user_type +
                    ", remote_user_type:" + rtcConfig.peer_user_type);
            OrcTrace.logInfo("Config_J", "channel:" + rtcConfig.channel);
            OrcTrace.logInfo("Config_J", "encrypt_type:" + rtcConfig.encrypt_type +
                    ", token:*********************");

            StringBuilder net_builder = new StringBuilder();
            net_builder.append("net optional = {");
            if (rtcConfig.net_optional_param == null) {
                net_builder.append("null");
            } else {
                net_builder.append("rtt_2g:");
                if (rtcConfig.net_optional_param.rtt_2g == null) {
                    net_builder.append("[" + null + "]");
                } else {
                    net_builder.append("[min:" + rtcConfig.net_optional_param.rtt_2g.min);
                    net_builder.append(", max:" + rtcConfig.net_optional_param.rtt_2g.max + "]");
                }
                net_builder.append(", rtt_3g:");
                if (rtcConfig.net_optional_param.rtt_3g == null) {
                    net_builder.append("[" + null + "]");
                } else {
                    net_builder.append("[min:" + rtcConfig.net_optional_param.rtt_3g.min);
                    net_builder.append(", max:" + rtcConfig.net_optional_param.rtt_3g.max + "]");
                }
                net_builder.append(", rtt_4g:");
                if (rtcConfig.net_optional_param.rtt_4g == null) {
                    net_builder.append("[" + null + "]");
                } else {
                    net_builder.append("[min:" + rtcConfig.net_optional_param.rtt_4g.min);
                    net_builder.append(", max:" + rtcConfig.net_optional_param.rtt_4g.max + "]");
                }
                net_builder.append(", rtt_wifi:");
                if (rtcConfig.net_optional_param.rtt_wifi == null) {
                    net_builder.append("[" + null + "]");
                } else {
                    net_builder.append("[min:" + rtcConfig.net_optional_param.rtt_wifi.min);
                    net_builder.append(", max:" + rtcConfig.net_optional_param.rtt_wifi.max + "]");
                }
                net_builder.append(", p2p:");
                if (rtcConfig.net_optional_param.p2p == null) {
                    net_builder.append("[" + null + "]");
                } else {
                    net_builder.append(rtcConfig.net_optional_param.p2p.enable);
                }
                net_builder.append(", dTunnel:");
                if (rtcConfig.net_optional_param.dTunnel == null) {
                    net_builder.append("[" + null + "]");
                } else {
                    net_builder.append(rtcConfig.net_optional_param.dTunnel.enable);
                }
                net_builder.append(", other:");
                if (rtcConfig.net_optional_param.threshold == null) {
                    net_builder.append("[" + null + "]");
                } else {
                    net_builder.append("[bandwidth:" + rtcConfig.net_optional_param.threshold.bandwidth_threshold);
                    net_builder.append(", packet loss:" + rtcConfig.net_optional_param.threshold.packet_loss_threshold + "]");
                }
            }
            net_builder.append("}");
            OrcTrace.logInfo("Config_J", net_builder.toString());

            StringBuilder audio_builder = new StringBuilder();
            audio_builder.append("audio_optional = {");
            if (rtcConfig.audio_optional_param == null) {
                audio_builder.append("null");
            } else {
                audio_builder.append("2g:");
                if (rtcConfig.audio_optional_param.bitrate_2g == null) {
                    audio_builder.append("[" + null + "]");
                } else {
                    audio_builder.append("[v:" + rtcConfig.audio_optional_param.bitrate_2g.value);
                    audio_builder.append(", op:" + rtcConfig.audio_optional_param.bitrate_2g.operation + "]");
                }
                audio_builder.append(", 3g:");
                if (rtcConfig.audio_optional_param.bitrate_3g == null) {
                    audio_builder.append("[" + null + "]");
                } else {
                    audio_builder.append("[v:" + rtcConfig.audio_optional_param.bitrate_3g.value);
                    audio_builder.append(", op:" + rtcConfig.audio_optional_param.bitrate_3g.operation + "]");
                }
                audio_builder.append(", 4g:");
                if (rtcConfig.audio_optional_param.bitrate_4g == null) {
                    audio_builder.append("[" + null + "]");
                } else {
                    audio_builder.append("[v:" + rtcConfig.audio_optional_param.bitrate_4g.value);
                    audio_builder.append(", op:" + rtcConfig.audio_optional_param.bitrate_4g.operation + "]");
                }
                audio_builder.append(", wifi:");
                if (rtcConfig.audio_optional_param.bitrate_wifi == null) {
                    audio_builder.append("[" + null + "]");
                } else {
                    audio_builder.append("[v:" + rtcConfig.audio_optional_param.bitrate_wifi.value);
                    audio_builder.append(", op:" + rtcConfig.audio_optional_param.bitrate_wifi.operation + "]");
                }
                audio_builder.append(", weight:");
                if (rtcConfig.audio_optional_param.weight == null) {
                    audio_builder.append("[" + null + "]");
                } else {
                    audio_builder.append("[up:" + rtcConfig.audio_optional_param.weight.up);
                    audio_builder.append(", down:" + rtcConfig.audio_optional_param.weight.down + "]");
                }
            }
            audio_builder.append("}");
            OrcTrace.logInfo("Config_J", audio_builder.toString());

            StringBuilder video_builder = new StringBuilder();
            video_builder.append("video_optional = {");
            if (rtcConfig.video_optional_param == null) {
                video_builder.append("null");
            } else {
                video_builder.append("cellular:");
                if (rtcConfig.video_optional_param.bitrateCellular == null) {
                    video_builder.append("[" + null + "]");
                } else {
                    video_builder.append("[v:" + rtcConfig.video_optional_param.bitrateCellular.value);
                    video_builder.append(", op:" + rtcConfig.video_optional_param.bitrateCellular.operation + "]");
                }
                video_builder.append(", wifi:");
                if (rtcConfig.video_optional_param.bitrateWifi == null) {
                    video_builder.append("[" + null + "]");
                } else {
                    video_builder.append("[v:" + rtcConfig.video_optional_param.bitrateWifi.value);
                    video_builder.append(", op:" + rtcConfig.video_optional_param.bitrateWifi.operation + "]");
                }
                video_builder.append(", ethernet:");
                if (rtcConfig.video_optional_param.bitrateEthernet == null) {
                    video_builder.append("[" + null + "]");
                } else {
                    video_builder.append("[v:" + rtcConfig.video_optional_param.bitrateEthernet.value);
                    video_builder.append(", op:" + rtcConfig.video_optional_param.bitrateEthernet.operation + "]");
                }
            }
            video_builder.append("}");
            OrcTrace.logInfo("Config_J", video_builder.toString());
        }

        // The config is stored by reference. switchToVideoMode and switchToAudioMode later change
        // its rtc_type.
        this.config = rtcConfig;
        // Multi mode turns cropBeforeSend off. The field keeps this value for later joins until
        // the parameter is set again.
        if (this.multiMode) {
            this.cropBeforeSend = false;
        }

        // The controller must be initialized with the optional parameters before buildNetConfig,
        // which reads its thresholds, weights and audio range.
        BitrateController.getInstance().init(this.context,
                this.config.net_optional_param,
                this.config.audio_optional_param,
                this.config.video_optional_param);

        // callActive follows the proximity parameter until onConnected resets it by call type.
        this.audioDeviceManager.callActive = (this.proximityEnabled);
        this.videoEngine.localUid = this.config.user_id;
        this.videoEngine.engineImpl.setLocalUid(this.config.user_id);
        this.videoEngine.setCropBeforeSend(this.cropBeforeSend);
        this.videoEngine.setRotateBeforeRender(this.rotateBeforeRender);
        this.videoEngine.setLocalRotation(DisplayUtils.rotationToDegrees(this.deviceRotation));

        // The encode level starts from the device-chosen level, mapped through the video quality.
        // videoResolution, the level advertised to the server, is the larger of the multi-mode
        // maximum and the encode level.
        this.audioParameter = AudioSettings.getBufferSize(this.multiMode);
        this.videoParameter = 5;
        this.videoEncodeResolution = VideoQualityPolicy.chooseResolutionLevel(this.context, this.multiMode);
        this.videoResolution = VideoQualityPolicy.maxResolutionLevel(this.multiMode);
        this.videoEncodeResolution = VideoQualityPolicy.levelToResolutionLevel(this.videoQuality, this.videoEncodeResolution);
        this.videoResolution = Math.max(videoResolution, videoEncodeResolution);
        this.statistic = new RtcStatistic();

        // With a false result, connecting stays false, so any later onLogin is ignored, and status
        // returns to 1 so the join can be retried.
        boolean ret = this.netEngine.login(buildNetConfig());
        this.connecting.set(ret);
        if (ret) {
            this.status.set(3);
        } else {
            this.status.set(1);
        }

        if (ret) {
            this.statsReporter.start();
            BitrateController.getInstance().setListener(this, true);
            NetworkMonitor monitor = NetworkMonitor.instance;
            OrcTrace.logInfo("NetworkMonitor_J", "Start network monitoring");
            monitor.setActive(true);
            // The orientation sensor is registered under the listener's lock, and only if it is
            // not already enabled. A device with no sensor only logs an error.
            OrientationListener listener = this.orientationListener;
            synchronized (listener.lock) {
                if (listener.sensor == null) {
                    OrcTrace.logError("WindowOrientationListener_J", "Cannot detect sensors. Not enabled");
                } else if (!listener.enabled) {
                    listener.sensorListener.reset();
                    listener.sensorManager.registerListener(listener.sensorListener, listener.sensor, listener.rate, listener.handler);
                    listener.enabled = true;
                }
            }
        }

        OrcTrace.logInfo("RtcEngineImpl_J", "joinChannel (" + (ret ? "OK" : "Failed") + ")");
        return ret;
    }

    /**
     * Stops all media, collects the final statistics, logs out and clears the users, ending at
     * status 1. If status is not 3 it only logs an error.
     */
    @Override
    public synchronized void leaveChannel() {
        OrcTrace.logInfo("RtcEngineImpl_J", "leaveChannel");

        // Both login flags are cleared before the status check, so a pending login or relogin
        // callback is ignored even when the leave itself is refused.
        this.connecting.set(false);
        this.liveRetrying.set(false);
        if (!this.status.compareAndSet(3, 4)) {
            OrcTrace.logError("RtcEngineImpl_J", "leaveChannel error (status not running)");
            return;
        }
        // callEstablished is cleared first so packet callbacks stop feeding channels during
        // teardown. Sending stops before anything else, then video rendering, receiving and
        // channels, then voice playout, receiving and channels.
        this.callEstablished = false;
        stopVideoSend();
        stopVoiceSend();
        stopVideoRendering(-1L);
        stopVideoReceive(-1L);
        deleteVideoChannel(-1L);
        stopVoicePlayout(-1L);
        stopVoiceReceiving(-1L);
        // deleteVoiceChannel records each remote user's receive figures into the statistic while
        // the channel still exists. The freeze selection below depends on those entries.
        deleteVoiceChannel(-1L);
        // Local recording is stopped as part of leaving. The recorded paths are reported to the
        // app with state 0.
        if (isLocalRecording()) {
            stopLocalRecording();
        }
        this.audioDeviceManager.close();
        this.statsReporter.stop();
        BitrateController.getInstance().setListener(this, false);
        NetworkMonitor monitor = NetworkMonitor.instance;
        OrcTrace.logInfo("NetworkMonitor_J", "Stop network monitoring");
        monitor.setActive(false);
        OrientationListener listener = this.orientationListener;
        synchronized (listener.lock) {
            if (listener.sensor == null) {
                OrcTrace.logError("WindowOrientationListener_J", "Cannot detect sensors. Invalid disable");
            } else if (listener.enabled) {
                listener.sensorManager.unregisterListener(listener.sensorListener);
                listener.enabled = false;
            }
        }

        // Send statistics are read before logout. Of the two values, only index 0 is used, stored
        // as voiceStatTX.record, and 0 is stored when they cannot be read.
        VoiceEngineImpl voice = this.voiceEngine;
        int[] sendVoiceStat = null;
        if (voice.nativeEngine.acquire(false)) {
            sendVoiceStat = new int[2];
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            if (!nativeEngine.getSendChannelStatistics(nativeEngine.nativeHandle, sendVoiceStat)) {
                sendVoiceStat = null;
            }
        }
        voice.nativeEngine.release();

        // Picks the gap, out and freeze figures of the remote user with the smallest freeze value
        // and passes them to logout. Example: freezes of 5 and 2 select the second user's figures.
        // With no receive statistics, all three stay Integer.MAX_VALUE.
        int rtt_ave = Integer.MAX_VALUE;
        int miss_ave = Integer.MAX_VALUE;
        int freeze_ave = Integer.MAX_VALUE;
        for (VoiceStatRX stat : statistic.voiceStatRXMap.values()) {
            if (stat.freeze < freeze_ave) {
                rtt_ave = stat.gap;
                miss_ave = stat.out;
                freeze_ave = stat.freeze;
            }
        }
        // logout returns received and sent traffic at indexes 0 and 1. A null result sets both to
        // 0.
        long[] logoutData = this.netEngine.logout(freeze_ave, rtt_ave, miss_ave);
        if (logoutData != null) {
            this.statistic.trafficStat.RX = logoutData[0];
            this.statistic.trafficStat.TX = logoutData[1];
        } else {
            this.statistic.trafficStat.RX = 0;
            this.statistic.trafficStat.TX = 0;
        }
        if (sendVoiceStat != null) {
            this.statistic.voiceStatTX.record = sendVoiceStat[0];
        } else {
            this.statistic.voiceStatTX.record = 0;
        }

        // Users, pending users and status are reset last, after the statistic is complete.
        // getStatistic only hands it out once status is 1.
        this.userMap.clear();
        this.pendingUsers.clear();
        this.status.set(1);
        OrcTrace.logInfo("RtcEngineImpl_J", "leaveChannel done");
        OrcTrace.logInfo("RtcEngineImpl_J", this.statistic.toString());
    }

    /**
     * Returns the statistic only at status 1, that is, after leaveChannel finished. During a call
     * it returns null, and before any join the field itself is still null.
     */
    @Override
    public synchronized RtcStatistic getStatistic() {
        if (this.status.get() != 1) {
            return null;
        }
        return this.statistic;
    }

    /**
     * Relogs in only during a call. liveRetrying records whether the relogin was accepted so that
     * onLogin can recognise the result as a reconnect.
     */
    private void refreshLiveStatus() {
        if (this.status.get() == 3) {
            boolean success = this.netEngine.relogin();
            this.liveRetrying.set(success);
        }
    }

    /**
     * Builds the login config from the stored RtcConfig, the parameters set before the join, and
     * the bitrate controller's thresholds, so it must run after BitrateController.init in
     * joinChannel.
     */
    private net_config buildNetConfig() {
        net_config netConfig = new net_config();
        netConfig.checkproxy = 0;
        netConfig.client_type = this.config.user_type;
        netConfig.peer_client_type = this.config.peer_user_type;
        {
            // Non-empty proxy entries are joined with commas. When none remain, proxyip is null
            // and checkproxy stays 0.
            StringBuilder proxyBuilder = new StringBuilder();
            if (this.config.proxy != null) {
                for (String ipPort : this.config.proxy) {
                    if (!TextUtils.isEmpty(ipPort)) {
                        if (proxyBuilder.length() > 0) {
                            proxyBuilder.append(",");
                        }
                        proxyBuilder.append(ipPort);
                    }
                }
            }
            String proxyStr = proxyBuilder.toString();
            if (TextUtils.isEmpty(proxyStr)) {
                netConfig.proxyip = null;
            } else {
                netConfig.proxyip = proxyStr;
            }

            // turn groups are separated by '#', addresses inside a group by ','
            StringBuilder turnBuilder = new StringBuilder();
            // Example: [[a, b], [c]] gives a,b#c. Empty addresses are skipped within a group, but
            // each group still adds its separator, so [[a], [empty], [c]] gives a##c.
            for (List<String> turnItem : this.config.turn) {
                if (turnBuilder.length() > 0) {
                    turnBuilder.append("#");
                }
                StringBuilder item = new StringBuilder();
                for (String ipPort : turnItem) {
                    if (!TextUtils.isEmpty(ipPort)) {
                        if (item.length() > 0) {
                            item.append(",");
                        }
                        item.append(ipPort);
                    }
                }
                turnBuilder.append(item.toString());
            }
            netConfig.turnip = turnBuilder.toString();

            if (!TextUtils.isEmpty(netConfig.proxyip)) {
                netConfig.checkproxy = 1;
            }
        }
        netConfig.id = this.config.user_id + "";
        netConfig.channel = this.config.channel + "";
        // The p2p check and the double tunnel are on by default, and the optional net parameters
        // can turn either off. A network proxy, when given, is passed with its scheme, credentials
        // and an address formatted as host:port.
        netConfig.checkp2p = 1;
        netConfig.double_tunnel = true;
        if (this.config.net_optional_param != null) {
            if (this.config.net_optional_param.p2p != null) {
                netConfig.checkp2p = this.config.net_optional_param.p2p.enable ? 1 : 0;
            }
            if (this.config.net_optional_param.dTunnel != null) {
                netConfig.double_tunnel = this.config.net_optional_param.dTunnel.enable;
            }
            if (this.config.net_optional_param.networkProxy != null) {
                netConfig.use_net_proxy = true;
                netConfig.net_proxy_scheme = this.config.net_optional_param.networkProxy.scheme;
                netConfig.net_proxy_username = this.config.net_optional_param.networkProxy.userName;
                netConfig.net_proxy_password = this.config.net_optional_param.networkProxy.userPassword;
                netConfig.net_proxy_address = this.config.net_optional_param.networkProxy.host + ":" + this.config.net_optional_param.networkProxy.port;
            }
        }
        netConfig.checkpull = 0;
        if (TextUtils.isEmpty(this.logDir)) {
            netConfig.log_path = "";
        } else {
            netConfig.log_path = this.logDir;
        }
        netConfig.client_name = "nrtc_net";
        // The native log level is 7 only for debuggable apps whose package name has the prefix
        // checked here, and 6 otherwise.
        netConfig.log_level = AppInfo.isDebuggable(this.context) && this.context.getPackageName().startsWith("com.netease.nim") ? 7 : 6;
        netConfig.video_parameter = this.videoParameter;
        netConfig.video_resolution = this.videoResolution;
        netConfig.audio_parameter = this.audioParameter;
        netConfig.voip_mode = this.config.rtc_type;
        netConfig.encrypt_token = this.config.encrypt_token;
        netConfig.encrypt_type = this.config.encrypt_type;

        netConfig.net_type = BitrateController.getInstance().getNetType();
        netConfig.bandwidth_threshold = BitrateController.getInstance().getBandwidthThreshold();
        netConfig.packetloss_threshold = BitrateController.getInstance().getPacketLossThreshold();

        netConfig.codec_rate_max_threshold = BitrateController.getInstance().getAudioBitrateRange().max;
        netConfig.codec_rate_min_threshold = BitrateController.getInstance().getAudioBitrateRange().min;
        netConfig.rate_down_weight = BitrateController.getInstance().getRateDownWeight();
        netConfig.rate_up_weight = BitrateController.getInstance().getRateUpWeight();

        netConfig.rtt_max_threshold = BitrateController.getInstance().getRttMaxThreshold();
        netConfig.rtt_min_threshold = BitrateController.getInstance().getRttMinThreshold();

        {
            // isp_type stays 255 unless the SIM operator code can be parsed. Example: operator
            // 46001 leaves 01, which parses to 1. A remainder with non-digits keeps 255.
            netConfig.isp_type = 255;
            TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm != null ? tm.getSimOperator() : null;
            // only operators with the mobile country code 460 are mapped
            if (!TextUtils.isEmpty(operator) && operator.startsWith("460")) {
                String ispNum = operator.substring(3);
                if (TextUtils.isDigitsOnly(ispNum)) {
                    netConfig.isp_type = Integer.parseInt(ispNum);
                }
            }
        }

        netConfig.os_type = 1;
        // The screen aspect index is sent only when versionCode() is at least 1011. Otherwise the
        // net_config default is kept.
        if (this.versionCode() >= 1011) {
            WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            netConfig.screen_resolution = AspectRatios.closestRatioIndex(display.getWidth(), display.getHeight());
        }
        netConfig.support_audio_record = this.supportAudioRecord;
        netConfig.support_video_record = this.supportVideoRecord;
        netConfig.multi_user = this.multiMode;
        // Any non-empty live URL marks this client as the bypass host. RTMP bypass is requested
        // only in multi mode with live mode on.
        netConfig.bypass_is_host = !TextUtils.isEmpty(this.liveUrl);
        netConfig.support_bypass_rtmp = this.multiMode && this.liveMode;
        netConfig.bypass_rtmp_url = this.liveUrl;

        return netConfig;
    }

    /**
     * Live mode counts only in multi mode. The liveMode flag alone is not enough.
     */
    private boolean isLiveMode() {
        if (!this.multiMode || !this.liveMode) {
            return false;
        }
        return true;
    }

    /**
     * -1 means every known user except the local one: each gets a channel and starts receiving,
     * then global playout starts. A specific uid gets its own channel, receiving and playout on
     * that channel. The local uid is ignored. In the -1 loop a failure for one user is printed and
     * the loop continues.
     */
    private void startVoicePlayout(long remote_uid) {
        OrcTrace.logInfo("RtcEngineImpl_J", "startVoicePlayout ->" + remote_uid);
        if (this.config.user_id != remote_uid) {
            if (remote_uid == -1) {
                for (Long uid : this.userMap.keySet()) {
                    if (uid != this.config.user_id) {
                        try {
                            this.voiceEngine.createChannel(uid);
                            this.voiceEngine.startReceiving(uid.longValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                VoiceEngineImpl voice = this.voiceEngine;
                if (voice.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voice.nativeEngine;
                    nativeEngine.startPlayout(nativeEngine.nativeHandle);
                }
                voice.nativeEngine.release();
            } else {
                this.voiceEngine.createChannel(remote_uid);
                this.voiceEngine.startReceiving(remote_uid);
                VoiceEngineImpl voice = this.voiceEngine;
                if (voice.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voice.nativeEngine;
                    nativeEngine.startPlayoutOnChannel(nativeEngine.nativeHandle, remote_uid);
                }
                voice.nativeEngine.release();
            }
        }

        OrcTrace.logInfo("RtcEngineImpl_J", "startVoicePlayout done");
    }

    /**
     * Follows the same uid rules as startVoicePlayout: -1 covers all remote users, and the local
     * uid is ignored.
     */
    private void stopVoiceReceiving(long remote_uid) {
        OrcTrace.logInfo("RtcEngineImpl_J", "stopVoiceReceiving ->" + remote_uid);
        if (this.config.user_id != remote_uid) {
            if (remote_uid == -1) {
                for (Long uid : this.userMap.keySet()) {
                    if (uid != this.config.user_id) {
                        try {
                            this.voiceEngine.stopReceiving(uid.longValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                this.voiceEngine.stopReceiving(remote_uid);
            }
        }

        OrcTrace.logInfo("RtcEngineImpl_J", "stopVoiceReceiving done");
    }

    /**
     * Stores each affected user's receive statistics while its channel still exists, then deletes
     * the channel. The local uid is ignored.
     */
    private void deleteVoiceChannel(long remote_uid) {
        OrcTrace.logInfo("RtcEngineImpl_J", "deleteVoiceChannel ->" + remote_uid);
        if (this.config.user_id != remote_uid) {
            if (remote_uid == -1) {
                for (Long uid : this.userMap.keySet()) {
                    if (uid != this.config.user_id) {
                        try {
                            updateVoiceStat(uid.longValue());
                            this.voiceEngine.deleteChannel(uid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                updateVoiceStat(remote_uid);
                this.voiceEngine.deleteChannel(remote_uid);
            }
        }
        OrcTrace.logInfo("RtcEngineImpl_J", "deleteVoiceChannel done");
    }

    /**
     * -1 stops global playout with one native call. A specific uid stops only that user's playout.
     */
    private void stopVoicePlayout(long remote_uid) {
        OrcTrace.logInfo("RtcEngineImpl_J", "stopVoicePlayout ->" + remote_uid);
        if (this.config.user_id != remote_uid) {
            if (remote_uid == -1) {
                VoiceEngineImpl voice = this.voiceEngine;
                if (voice.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voice.nativeEngine;
                    nativeEngine.stopPlayout(nativeEngine.nativeHandle);
                }
                voice.nativeEngine.release();
            } else {
                this.voiceEngine.stopPlayout(remote_uid);
            }
        }
        OrcTrace.logInfo("RtcEngineImpl_J", "stopVoicePlayout done");
    }

    /**
     * Reads gap, out and freeze for one remote user and stores them under its id, replacing
     * earlier values. Nothing is stored when the native engine cannot be acquired or the read
     * fails.
     */
    private void updateVoiceStat(long remote_uid) {
        VoiceEngineImpl voice = this.voiceEngine;
        int[] recvVoiceStat = null;
        if (voice.nativeEngine.acquire(false)) {
            recvVoiceStat = new int[3];
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            if (!nativeEngine.getReceiveChannelStatistics(nativeEngine.nativeHandle, remote_uid, recvVoiceStat)) {
                recvVoiceStat = null;
            }
        }
        voice.nativeEngine.release();
        if (recvVoiceStat != null) {
            VoiceStatRX statRX = new VoiceStatRX();
            statRX.gap = recvVoiceStat[0];
            statRX.out = recvVoiceStat[1];
            statRX.freeze = recvVoiceStat[2];
            this.statistic.voiceStatRXMap.put(remote_uid, statRX);
        }
    }

    /**
     * Chooses the send codec from the agreed audio parameter and the controller's packet interval,
     * configures the native engine, reapplies mute, then starts the sender and the audio effects.
     * It needs the local UserState that onConnected stores, and throws NullPointerException if
     * called before that.
     */
    private boolean startVoiceSend() {
        OrcTrace.logInfo("RtcEngineImpl_J", "startVoiceSend");

        UserState userState = this.userMap.get(this.config.user_id);
        BitrateController.getInstance().setAudioCodec(this.remoteAudioParameter);
        // Protocol versions below 3 use fixed packets and manual engine mode. Live mode also uses
        // fixed packets but not manual mode.
        boolean useProtocolSetting = userState.protocolVersion < 3;
        boolean fixedPacket = useProtocolSetting || isLiveMode();
        int bitrate = BitrateController.getInstance().getAudioBitrateRange().init;
        int interval = BitrateController.getInstance().getAudioPacketInterval();
        VoiceCodec codec = null;
        // Fixed packets use each codec's default create(). Codec indexes other than 2, 4, 5 and 6
        // give null here.
        if (fixedPacket) {
            switch (remoteAudioParameter) {
                case 2:
                    codec = G711Codec.create();
                    break;
                case 4:
                    codec = OpusCodec.create();
                    break;
                case 5:
                    codec = IlbcCodec.create();
                    break;
                case 6:
                    codec = IsacCodec.create();
                    break;
                default:
                    codec = null;
                    break;
            }
        } else {
            // With adaptive packets, the interval selects the packet size. 20 gives explicit
            // sizes: 30 ms for G711, iLBC and iSAC, and 40 ms for Opus. 0 and 50 give large-packet
            // Opus, and 30 and 40 give the defaults. Any other interval leaves codec null.
            switch (interval) {
                case 0:
                    switch (remoteAudioParameter) {
                        case 2:
                            codec = G711Codec.create();
                            break;
                        case 4:
                            codec = OpusCodec.createLargePacket();
                            break;
                        case 5:
                            codec = IlbcCodec.create();
                            break;
                        case 6:
                            codec = IsacCodec.create();
                            break;
                        default:
                            codec = null;
                            break;
                    }
                    break;
                case 20:
                    switch (remoteAudioParameter) {
                        case 2:
                            OrcTrace.logInfo("CodecG711Inst_J", "createCodec30Ms8K");
                            codec = new G711Codec(30);
                            break;
                        case 4:
                            OrcTrace.logInfo("CodecOpusInst_J", "createCodec40Ms16K");
                            codec = new OpusCodec(40);
                            break;
                        case 5:
                            OrcTrace.logInfo("CodecILBCInst_J", "createCodec30Ms8K");
                            codec = new IlbcCodec(30);
                            break;
                        case 6:
                            OrcTrace.logInfo("CodecISACInst_J", "createCodec30Ms16K");
                            codec = new IsacCodec(30);
                            break;
                        default:
                            codec = null;
                            break;
                    }
                    break;
                case 30:
                    switch (remoteAudioParameter) {
                        case 2:
                            codec = G711Codec.create();
                            break;
                        case 4:
                            codec = OpusCodec.create();
                            break;
                        case 5:
                            codec = IlbcCodec.create();
                            break;
                        case 6:
                            codec = IsacCodec.create();
                            break;
                        default:
                            codec = null;
                            break;
                    }
                    break;
                case 40:
                    switch (remoteAudioParameter) {
                        case 2:
                            codec = G711Codec.create();
                            break;
                        case 4:
                            codec = OpusCodec.create();
                            break;
                        case 5:
                            codec = IlbcCodec.create();
                            break;
                        case 6:
                            codec = IsacCodec.create();
                            break;
                        default:
                            codec = null;
                            break;
                    }
                    break;
                case 50:
                    switch (remoteAudioParameter) {
                        case 2:
                            codec = G711Codec.create();
                            break;
                        case 4:
                            codec = OpusCodec.createLargePacket();
                            break;
                        case 5:
                            codec = IlbcCodec.create();
                            break;
                        case 6:
                            codec = IsacCodec.create();
                            break;
                        default:
                            codec = null;
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // A null codec from either path falls back to default iLBC, so a send codec is always set.
        // Its bitrate is the controller's initial audio bitrate.
        if (codec == null) {
            codec = IlbcCodec.create();
        }
        codec.bitrate = bitrate;

        VoiceEngineImpl voice = this.voiceEngine;
        if (voice.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            nativeEngine.setSendCodec(nativeEngine.nativeHandle, codec.payloadType, codec.sampleRate, codec.packetSize, codec.channels, codec.bitrate);
        }
        voice.nativeEngine.release();
        if (useProtocolSetting) {
            if (voice.nativeEngine.acquire(false)) {
                VoiceEngineNative nativeEngine = voice.nativeEngine;
                nativeEngine.setEngineManualMode(nativeEngine.nativeHandle, codec.payloadType, codec.sampleRate);
            }
            voice.nativeEngine.release();
        }

        // The mute state from the parameter or from muteLocalAudioStream is reapplied on every
        // start of sending.
        this.voiceEngine.setMute(localAudioMuted);

        boolean ret = false;
        // The sender is created lazily and reused. If it is already running, nothing is started
        // and ret stays false, so the result logged and returned is false.
        if (voice.sender == null) {
            voice.sender = voice.new Sender();
        }
        if (!voice.sender.running.get()) {
            if (voice.nativeEngine.acquire(false)) {
                VoiceEngineNative nativeEngine = voice.nativeEngine;
                ret = nativeEngine.startSend(nativeEngine.nativeHandle) == 0;
            }
            voice.nativeEngine.release();
            VoiceEngineImpl.Sender sender;
            // compareAndSet lets only one caller configure and start the recorder. Software
            // processing is chosen as the inverse of platform priority, and each effect that is
            // enabled is first requested from the platform through the recorder.
            if (ret && (sender = voice.sender).running.compareAndSet(false, true)) {
                DeviceOptions.setSoftwareAgc(!AudioSettings.agcPlatformPriority.get());
                DeviceOptions.setSoftwareAec(!AudioSettings.aecPlatformPriority.get());
                DeviceOptions.setSoftwareNs(!AudioSettings.nsPlatformPriority.get());
                boolean nsApplied = sender.recorder.enableNs(AudioSettings.nsEnabled.get());
                boolean agcApplied = sender.recorder.enableAgc(AudioSettings.agcEnabled.get());
                boolean aecApplied = sender.recorder.enableAec(AudioSettings.aecEnabled.get());
                // built-in effects are used only where the platform effect was not applied
                if (voice.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voice.nativeEngine;
                    nativeEngine.enableBuiltInNs(nativeEngine.nativeHandle, AudioSettings.nsEnabled.get() && !nsApplied);
                    nativeEngine.enableBuiltInAgc(nativeEngine.nativeHandle, AudioSettings.agcEnabled.get() && !agcApplied);
                    nativeEngine.enableBuiltInAec(nativeEngine.nativeHandle, AudioSettings.aecEnabled.get() && !aecApplied);
                }
                voice.nativeEngine.release();
                // startTimeMs is reset to -1, and running is set again before the recorder starts
                // capturing.
                sender.startTimeMs.set(-1);
                sender.running.set(true);
                sender.recorder.start();
            }
        } else {
            OrcTrace.logInfo("VoiceEngine_J", "sender is already running");
        }

        return Preconditions.logCallResult(ret, "RtcEngineImpl_J", "voe#startSend");
    }

    /**
     * Stops and drops the sender only if it is running, then always tells the native engine to
     * stop sending. The result is only logged.
     */
    private void stopVoiceSend() {
        VoiceEngineImpl voice = this.voiceEngine;
        boolean ret = false;
        if (voice.sender != null && voice.sender.running.get()) {
            voice.sender.stop();
            voice.sender = null;
        }
        if (voice.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            ret = nativeEngine.stopSend(nativeEngine.nativeHandle) == 0;
        }
        voice.nativeEngine.release();
        Preconditions.logCallResult(ret, "RtcEngineImpl_J", "voe#stopSend");
    }

    /**
     * Sets the local video channel's agreed protocol, crop target and codec, starts it, then opens
     * the camera at the encode resolution and the configured frame rate. A device with no camera
     * is logged, but capture is still attempted. It needs the local UserState from onConnected.
     */
    private void startVideoSend() {
        OrcTrace.logInfo("RtcEngineImpl_J", "startVideoSend");

        if (Camera.getNumberOfCameras() <= 0) {
            OrcTrace.logError("RtcEngineImpl_J", "no video capture device");
        }

        // mapProtocolVersion converts the stored protocol version to the video engine's scheme, so
        // 12 gives 1 and 13 or more gives 2.
        int protocolVersion = mapProtocolVersion(this.userMap.get(Long.valueOf(this.config.user_id)).protocolVersion);
        OrcTrace.logInfo("RtcEngineImpl_J", "local video protocol ver -> " + protocolVersion);

        this.videoEngine.setChannelProtocol(this.config.user_id, protocolVersion);
        this.videoEngine.engineImpl.setTargetSize(this.otherScreenResolution);
        this.videoEngine.setChannelCodec(this.config.user_id, this.remoteVideoParameter);
        this.videoEngine.startChannel(this.config.user_id);
        this.videoEngine.engineImpl.setLiveMode(this.isLiveMode());

        VideoSize size = VideoSizeTable.get(this.videoEncodeResolution);
        boolean useFront = this.defaultFrontCamera;
        // A camera already chosen in this engine (id 0 or more) takes priority over the default
        // front camera parameter, so a camera switched earlier is used again when sending
        // restarts.
        int preCameraId = this.videoEngine.engineImpl.getCameraId();
        if (preCameraId >= 0) {
            useFront = CameraManager.isFrontCamera(preCameraId);
        }
        boolean needLandscape;
        if (useFront) {
            needLandscape = !TextUtils.isEmpty(CameraManager.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT));
        } else {
            needLandscape = TextUtils.isEmpty(CameraManager.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK));
        }

        this.videoEngine.engineImpl.startCapture(needLandscape, size.width, size.height, this.frameRate);

        if (this.localVideoMuted) {
            this.videoEngine.stopLocalPreview();
        } else {
            this.videoEngine.startLocalPreview();
        }
    }

    private boolean stopVideoSend() {
        OrcTrace.logInfo("RtcEngineImpl_J", "stopVideoSend");
        this.videoEngine.engineImpl.stopCapture();
        OrcTrace.logInfo("RtcEngineImpl_J", "stopVideoSend done");
        return true;
    }

    /**
     * -1 sets up a channel for every entry in userMap, and a specific uid only if it is known.
     * Each channel uses the lower of the native library's and the user's protocol version plus the
     * agreed codec, and remote rendering starts before the channel. Returns false only for the
     * local uid.
     */
    private boolean startVideoReceive(long remote_uid) {
        OrcTrace.logInfo("RtcEngineImpl_J", "startVideoReceive ->" + remote_uid);

        boolean ret = false;
        if (this.config.user_id != remote_uid) {
            if (remote_uid == -1) {
                for (UserState us : this.userMap.values()) {
                    this.videoEngine.addChannel(us.uid, mapProtocolVersion(Math.min(Netlib.version(), us.protocolVersion)));
                    this.videoEngine.setChannelCodec(us.uid, this.remoteVideoParameter);
                    this.videoEngine.setChannelProtocol(us.uid, mapProtocolVersion(Math.min(Netlib.version(), us.protocolVersion)));
                    this.videoEngine.startRemoteRender(us.uid);
                    this.videoEngine.startChannel(us.uid);
                }
                ret = true;
            } else {
                UserState us = this.userMap.get(remote_uid);
                if (us != null) {
                    this.videoEngine.addChannel(us.uid, mapProtocolVersion(Math.min(Netlib.version(), us.protocolVersion)));
                    this.videoEngine.setChannelCodec(us.uid, this.remoteVideoParameter);
                    this.videoEngine.setChannelProtocol(us.uid, mapProtocolVersion(Math.min(Netlib.version(), us.protocolVersion)));
                    this.videoEngine.startRemoteRender(us.uid);
                    this.videoEngine.startChannel(us.uid);
                }
                ret = true;
            }
        }

        OrcTrace.logInfo("RtcEngineImpl_J", "startVideoReceive done");
        return ret;
    }

    /**
     * Unlike the voice helpers, the video helpers do not skip the local uid: -1 covers every entry
     * in userMap, the local one included.
     */
    private void deleteVideoChannel(long remote_uid) {
        OrcTrace.logInfo("RtcEngineImpl_J", "deleteVideoChannel ->" + remote_uid);
        if (remote_uid == -1) {
            for (UserState us : this.userMap.values()) {
                this.videoEngine.removeChannel(us.uid);
            }
        } else {
            this.videoEngine.removeChannel(remote_uid);
        }
        OrcTrace.logInfo("RtcEngineImpl_J", "deleteVideoChannel done");
    }

    /**
     * -1 stops rendering for every entry in userMap. Otherwise it stops rendering only for the
     * given uid.
     */
    private void stopVideoRendering(long remote_uid) {
        OrcTrace.logInfo("RtcEngineImpl_J", "stopVideoRending(" + remote_uid + ") start");

        if (remote_uid == -1) {
            for (UserState us : this.userMap.values()) {
                this.videoEngine.stopRemoteRender(us.uid);
            }
        } else {
            this.videoEngine.stopRemoteRender(remote_uid);
        }

        OrcTrace.logInfo("RtcEngineImpl_J", "stopVideoRending(" + remote_uid + ") done");
    }

    /**
     * -1 stops receiving for every entry in userMap. Otherwise it stops receiving only for the
     * given uid, whether or not it is known.
     */
    private void stopVideoReceive(long remote_uid) {
        OrcTrace.logInfo("RtcEngineImpl_J", "stopVideoReceive(" + remote_uid + ") start");

        if (remote_uid == -1) {
            for (UserState us : this.userMap.values()) {
                this.videoEngine.stopReceive(us.uid);
            }
        } else {
            this.videoEngine.stopReceive(remote_uid);
        }

        OrcTrace.logInfo("RtcEngineImpl_J", "stopVideoReceive(" + remote_uid + ") done");
    }

    /**
     * Binds a canvas to the local video when uid is the local one, and otherwise to that remote
     * user's receiver. A canvas attached to a different uid must be detached first or
     * RuntimeException is thrown, while attaching it again to the same uid is allowed. A uid of 0
     * fails the argument check. This method is not synchronized.
     */
    @Override
    public void setupVideoCanvas(RtcVideoCanvasConfig config) {
        OrcTrace.logInfo("RtcEngineImpl_J", "setupVideoCanvas:" + config.uid + "#" + (config.canvas == null ? "null" : "canvas"));
        Preconditions.checkNotNull(config, "config is null");
        Preconditions.checkArgument(config.uid != 0L, "uid can not be 0.");

        if (config.canvas != null && config.canvas.attached() && config.canvas.attachedId() != config.uid) {
            throw new RuntimeException("the canvas already attached a user, reuse need detach.");
        }

        if (config.uid == this.videoEngine.localUid) {
            this.videoEngine.engineImpl.setupCanvas(config.canvas, config.mirror, config.scalingType);
            return;
        }
        this.videoEngine.receiverManager.setupCanvas(config.uid, config.canvas, config.mirror, config.scalingType);
    }

    @Override
    public synchronized boolean hasMultipleCameras() {
        return Camera.getNumberOfCameras() > 1;
    }

    @Override
    public synchronized boolean frontCameraIsUsing() {
        return this.videoEngine.engineImpl.isFrontCamera();
    }

    @Override
    public synchronized void switchCamera() {
        OrcTrace.logInfo("RtcEngineImpl_J", "switchCamera");
        this.videoEngine.engineImpl.switchCamera();
    }

    /**
     * The local uid takes a snapshot from the capture side, and any other uid from that user's
     * receiver. The outcome is reported later through onSnapshot.
     */
    @Override
    public synchronized boolean takeSnapshot(long uid) {
        OrcTrace.logInfo("RtcEngineImpl_J", "takeSnapshot: " + uid);
        if (uid == this.videoEngine.localUid) {
            return this.videoEngine.engineImpl.takeSnapshot();
        }
        return this.videoEngine.receiverManager.takeSnapshot(uid);
    }

    /**
     * Stores the role and, in an established call, starts or stops sending to match. Role 1 stops
     * recording and both sends, and any other role starts voice and, in video mode, video. Works
     * only after a join in multi mode, and returns true for an unchanged role without touching
     * media. A failed voice start is reported as a device event, not in the return value.
     */
    @Override
    public synchronized boolean setRole(int role) {
        OrcTrace.logInfo("RtcEngineImpl_J", "setRole: " + role);
        if (this.config == null) {
            OrcTrace.logInfo("RtcEngineImpl_J", "setRole config is null");
            return false;
        }
        if (!this.multiMode) {
            OrcTrace.logInfo("RtcEngineImpl_J", "role only supported multi mode");
            return false;
        }
        if (role == this.role) {
            return true;
        }
        this.role = role;
        if (this.callEstablished) {
            if (this.role == 1) {
                if (isLocalRecording()) {
                    stopLocalRecording();
                }
                stopVideoSend();
                stopVoiceSend();
            } else {
                boolean ret = startVoiceSend();
                if (!ret) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (RtcEngineImpl.this.eventHandler != null) {
                                RtcEngineImpl.this.eventHandler.onDeviceEvent(RtcDeviceEvent.AUDIO_RECORDER_OPEN_ERROR, "start voice send error");
                            }
                        }
                    });
                }
                if (this.config.rtc_type == RtcMode.VIDEO) {
                    startVideoSend();
                }
            }
        }

        return true;
    }

    @Override
    public synchronized int getRole() {
        return this.role;
    }

    /**
     * Works only in one-to-one calls and never for the audience. Updates the stored call type,
     * makes the speaker the default route, starts sending and receiving video, tells the server,
     * and syncs the mode to all remote users.
     */
    @Override
    public synchronized boolean switchToVideoMode() {
        OrcTrace.logInfo("RtcEngineImpl_J", "switchToVideoMode");

        if (this.multiMode) {
            OrcTrace.logInfo("RtcEngineImpl_J", "the channel is multi, unsupported switch mode");
            return false;
        }
        if (isAudience()) {
            OrcTrace.logInfo("RtcEngineImpl_J", "audience unsupported switch mode");
            return false;
        }
        this.config.rtc_type = RtcMode.VIDEO;

        this.audioDeviceManager.setDefaultSpeaker(true);
        this.audioDeviceManager.callActive = (false);
        startVideoSend();
        startVideoReceive(-1L);
        this.netEngine.setRtcMode(this.config.rtc_type);
        notifySyncStatus(StatsReporter.SyncType.SYNC_MODE, -1L);

        return true;
    }

    /**
     * Mirror of switchToVideoMode: the earpiece becomes the default route, and capture and
     * reception stop. The remote video channels are stopped, not deleted.
     */
    @Override
    public synchronized boolean switchToAudioMode() {
        OrcTrace.logInfo("RtcEngineImpl_J", "switchToAudioMode");

        if (this.multiMode) {
            OrcTrace.logInfo("RtcEngineImpl_J", "the channel is multi, unsupported switch mode");
            return false;
        }
        if (isAudience()) {
            OrcTrace.logInfo("RtcEngineImpl_J", "audience unsupported switch mode");
            return false;
        }
        this.config.rtc_type = RtcMode.VOICE;

        this.audioDeviceManager.setDefaultSpeaker(false);
        this.audioDeviceManager.callActive = (true);
        stopVideoSend();
        stopVideoReceive(-1L);
        this.netEngine.setRtcMode(this.config.rtc_type);
        notifySyncStatus(StatsReporter.SyncType.SYNC_MODE, -1L);
        return true;
    }

    @Override
    public synchronized int getRtcMode() {
        return this.config.rtc_type;
    }

    /**
     * The flag is always stored. Preview and the camera status sent to peers change only in an
     * established call; otherwise startVideoSend applies the flag when video starts.
     */
    @Override
    public synchronized boolean muteLocalVideoStream(boolean mute) {
        OrcTrace.logInfo("RtcEngineImpl_J", "muteLocalVideoStream: " + mute);
        if (isAudience()) {
            OrcTrace.logInfo("RtcEngineImpl_J", "audience, unsupported muteLocalVideoStream");
            return false;
        }

        this.localVideoMuted = mute;
        if (this.callEstablished) {
            if (this.localVideoMuted) {
                this.videoEngine.stopLocalPreview();
            } else {
                this.videoEngine.startLocalPreview();
            }
            notifySyncStatus(StatsReporter.SyncType.SYNC_VIDEO_CAMERA, -1L);
        }

        return true;
    }

    /**
     * Starts or stops video reception only when the receiver state differs, with isFrameReady
     * serving as the test for muted. Always returns true.
     */
    @Override
    public synchronized boolean muteRemoteVideoStream(long uid, boolean muted) {
        OrcTrace.logInfo("RtcEngineImpl_J", "muteRemoteVideoStream: " + uid + "#" + muted);
        if (muted) {
            if (!remoteVideoStreamMuted(uid)) {
                stopVideoReceive(uid);
            }
        } else {
            if (remoteVideoStreamMuted(uid)) {
                startVideoReceive(uid);
            }
        }
        return true;
    }

    @Override
    public synchronized boolean localVideoStreamMuted() {
        return this.localVideoMuted;
    }

    @Override
    public synchronized boolean remoteVideoStreamMuted(long uid) {
        return !this.videoEngine.receiverManager.isFrameReady(uid);
    }

    /**
     * Sends a snapshot of the local state (audio mute, video sending, call type, recording) to
     * peers through the stats reporter. A positive sentUid targets only that user; otherwise every
     * user except the local one is targeted. Nothing is sent before the call is established or
     * after dispose.
     */
    private void notifySyncStatus(StatsReporter.SyncType type, long sentUid) {
        if (this.statsReporter == null || !this.callEstablished) {
            return;
        }
        StatsReporter.Snapshot snapshot = new StatsReporter.Snapshot(localAudioStreamMuted(), this.videoEngine.engineImpl.isSending(), this.config.rtc_type, this.recorder.isStarted());
        List<Long> uids = sentUid > 0 ? new ArrayList<Long>() : new ArrayList<Long>(this.userMap.keySet());
        if (sentUid > 0) {
            uids.add(Long.valueOf(sentUid));
        } else {
            // except self
            uids.remove(Long.valueOf(this.config.user_id));
        }
        this.statsReporter.sync(type, snapshot, uids);
    }

    /**
     * Records into a new directory named by the local time to the second, under the app's external
     * record folder. It needs write-storage permission and is refused for the audience. Returns
     * true only when the directory was made and the recorder started, and then syncs the recording
     * state to peers.
     */
    @Override
    public synchronized boolean startLocalRecording() {
        OrcTrace.logInfo("RtcEngineImpl_J", "startLocalRecording");

        boolean result = false;
        if (isAudience()) {
            OrcTrace.logInfo("RtcEngineImpl_J", "audience unsupported recorder");
            return false;
        }
        if (this.recorder == null) {
            OrcTrace.logError("RtcEngineImpl_J", "start recorder error -> rec is null");
        } else {
            if (!PermissionUtils.hasWriteStoragePermission(this.context)) {
                OrcTrace.logError("RtcEngineImpl_J", "start recorder error -> no permission");
            } else {
                if (this.context.getExternalFilesDir("record") == null) {
                    OrcTrace.logError("RtcEngineImpl_J", "start recorder error -> external files dir ");
                } else {
                    File externalDir = this.context.getExternalFilesDir("record");
                    String dirPath = null;
                    if (externalDir != null) {
                        dirPath = externalDir.getAbsolutePath();
                    }
                    if (!TextUtils.isEmpty(dirPath)) {
                        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                        File recordFileDir = new File(dirPath + "/" + timeStamp);
                        // A leftover directory of the same name is deleted first. mkdirs returns
                        // false when the directory still exists, and recording then does not
                        // start.
                        if (recordFileDir.exists()) {
                            recordFileDir.delete();
                        }
                        if (recordFileDir.mkdirs()) {
                            this.recordDir = recordFileDir.getAbsolutePath();
                            result = this.recorder.start(this.recordDir);
                        }
                    }
                }
            }
        }

        if (result) {
            notifySyncStatus(StatsReporter.SyncType.SYNC_RECORD, -1L);
        }

        return result;
    }

    @Override
    public synchronized void stopLocalRecording() {
        OrcTrace.logInfo("RtcEngineImpl_J", "stopLocalRecording");
        stopRecorderImpl(0);
    }

    /**
     * Acts only in live multi mode. userMap also holds the local user, so a size above 1 means a
     * remote user is present and the frame rate is capped at 15. Example: frameRate 20 with one
     * remote user gives 15, and once alone again 20 is restored. A configured rate of 15 or less
     * is not pushed while others are present.
     */
    private void refreshVideoReceive() {
        if (!this.multiMode || !this.liveMode) {
            return;
        }
        if (this.userMap.size() > 1) {
            if (this.frameRate > 15) {
                this.videoEngine.setFrameRate(15);
            }
        } else {
            this.videoEngine.setFrameRate(this.frameRate);
        }
    }

    /**
     * Stops the recorder and syncs the change to peers if it was recording. Then it reports the
     * paths in the last recording directory to the app on the main thread. state is passed through
     * unchanged: 0 from stopLocalRecording and 1 from onStorageLow.
     */
    private void stopRecorderImpl(final int state) {
        OrcTrace.logInfo("RtcEngineImpl_J", "stopRecorderImpl(" + state + ")");

        if (this.recorder != null) {
            boolean started = this.recorder.isStarted();
            this.recorder.shutdown();
            if (started) {
                notifySyncStatus(StatsReporter.SyncType.SYNC_RECORD, -1L);
            }
        }

        final String[] paths;

        {
            File sourceDir;
            // paths is null when no recording directory was set, when it is not a directory, or
            // when listing fails. An empty directory gives an empty array.
            if (!TextUtils.isEmpty(this.recordDir) &&
                    (sourceDir = new File(this.recordDir)).isDirectory()) {
                File[] parts = sourceDir.listFiles();
                if (parts == null) {
                    paths = null;
                } else {
                    paths = new String[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        paths[i] = parts[i].getAbsolutePath();
                    }
                    OrcTrace.logInfo("RtcEngineImpl_J", "Record file path->" + sourceDir.getAbsolutePath() + "#count->" + parts.length);
                }
            } else {
                paths = null;
            }
        }

        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onLocalRecordEnd(paths, state);
                }
            }
        });
    }

    @Override
    public synchronized boolean isLocalRecording() {
        return this.recorder != null && this.recorder.isStarted();
    }

    /**
     * Refused while a request is pending. Outside multi mode, NetEngine.startLive is never called
     * and false is returned. When the request is sent, liveRunning stays true until onStartLive
     * arrives.
     */
    @Override
    public synchronized boolean startLive() {
        OrcTrace.logInfo("RtcEngineImpl_J", "start live");

        synchronized (this.liveLock) {
            if (this.liveRunning) {
                OrcTrace.logError("RtcEngineImpl_J", "Ignoring start live request.");
                return false;
            }
            this.liveRunning = this.multiMode && NetEngine.startLive(this.liveUrl);
            return this.liveRunning;
        }
    }

    /**
     * Returns false while a start request is still pending. Otherwise it returns the net engine's
     * stop result, and onStopLive reports the final outcome.
     */
    @Override
    public synchronized boolean stopLive() {
        OrcTrace.logInfo("RtcEngineImpl_J", "stop live");
        synchronized (this.liveLock) {
            if (this.liveRunning) {
                OrcTrace.logError("RtcEngineImpl_J", "Ignoring stop live request.");
                return false;
            }
        }
        return NetEngine.stopLive();
    }

    // ------------------net engine events--------------------
    @Override
    public void onLogin(auth_result code) {
        // Handles a login result only if joinChannel or refreshLiveStatus is waiting for one, and
        // each flag is consumed once. This callback is not synchronized and checks status 3
        // itself.
        boolean isJoinLogin = this.connecting.compareAndSet(true, false);
        boolean isLiveReconnect = this.liveRetrying.compareAndSet(true, false);
        if (isJoinLogin || isLiveReconnect) {
            OrcTrace.logInfo("RtcEngineImpl_J", "onConnectedServer->" + code.toString());

            if (this.status.get() != 3) {
                OrcTrace.logInfo("RtcEngineImpl_J", "status not running");
                return;
            }
            // The app hears every join result but only failed live reconnects. A successful
            // reconnect stays silent.
            if (this.eventHandler != null && (!isLiveReconnect || code.code != RtcCode.CONNECT_COMMON_OK)) {
                this.eventHandler.onJoinedChannel(code.code, code.videoFileName, code.audioFileName);
            }

            // In multi mode, a successful login establishes the call directly. onConnected gets
            // local defaults for both sides, with the native library version as both protocol
            // versions. Because onConnected checks callEstablished, repeated logins do nothing
            // more.
            if (this.multiMode && code.code == RtcCode.CONNECT_COMMON_OK) {
                rtc_parameter param = new rtc_parameter();

                param.audio_parameter = AudioSettings.getBufferSize(this.multiMode);
                param.video_parameter = 5;
                param.video_resolution = VideoQualityPolicy.maxResolutionLevel(this.multiMode);
                param.my_protocal_version = Netlib.version();
                param.other_protocal_version = Netlib.version();
                param.other_screen_resolution = 0;
                param.other_net_type = 2;
                onConnected(param);
            }
        }
    }

    /**
     * Runs once per call: later calls while callEstablished is set are logged as reconnects and
     * ignored. It settles the protocol and codec parameters, starts the audio device manager, sets
     * the bitrate floor, starts sending unless the user is audience, and replays queued joins.
     */
    @Override
    public synchronized void onConnected(rtc_parameter param) {
        OrcTrace.logInfo("RtcEngineImpl_J", "onCallEstablished");
        OrcTrace.logInfo("RtcEngineImpl_J", param.toString());

        if (status.get() != 3) {
            OrcTrace.logInfo("RtcEngineImpl_J", "status not running");
            return;
        }
        if (this.callEstablished) {
            OrcTrace.logInfo("RtcEngineImpl_J", "reConnecting");
            return;
        }

        this.callEstablished = true;
        // The lower of the two sides' protocol versions is stored for the local user.
        // startVoiceSend and startVideoSend read it from userMap.
        int protocolVersion = Math.min(param.my_protocal_version, param.other_protocal_version);
        OrcTrace.logInfo("RtcEngineImpl_J", "my protocol version -> " + param.my_protocal_version);
        OrcTrace.logInfo("RtcEngineImpl_J", "remote protocol version -> " + param.other_protocal_version);

        UserState us = new UserState();
        us.uid = this.config.user_id;
        us.protocolVersion = protocolVersion;

        this.userMap.put(this.config.user_id, us);

        this.remoteAudioParameter = param.audio_parameter;
        OrcTrace.logInfo("RtcEngineImpl_J", "audio codec index -> " + this.remoteAudioParameter);
        this.remoteVideoParameter = param.video_parameter;
        OrcTrace.logInfo("RtcEngineImpl_J", "video codec index -> " + this.remoteVideoParameter);
        OrcTrace.logInfo("RtcEngineImpl_J", "video other decode resolution index -> " + param.video_resolution);
        this.remoteVideoResolution = param.video_resolution;
        // The encode level is never above what the peer can decode. Example: a local level of 9
        // and a peer level of 7 give 7.
        this.videoEncodeResolution = Math.min(this.videoEncodeResolution, this.remoteVideoResolution);
        OrcTrace.logInfo("RtcEngineImpl_J", "video encode resolution index -> " + this.videoEncodeResolution);

        int screenResolution = param.other_screen_resolution;
        if (AspectRatios.ratios == null) {
            AspectRatios.init();
        }
        this.otherScreenResolution = (FitSize) AspectRatios.ratios.get(screenResolution);
        OrcTrace.logInfo("RtcEngineImpl_J", "video other resolution -> " + (this.otherScreenResolution == null ? "null" : this.otherScreenResolution.toString()));
        // Below protocol 10, or when versionCode() is under 1011, the peer ratio is dropped and
        // startVideoSend sets no crop target.
        if (protocolVersion < 10 || this.versionCode() < 1011) {
            this.otherScreenResolution = null;
            OrcTrace.logInfo("RtcEngineImpl_J", "disable video crop");
        }

        if (this.eventHandler != null) {
            this.eventHandler.onCallEstablished();
        }
        // callActive is set only for voice calls. switchToVideoMode and switchToAudioMode change
        // it the same way later.
        this.audioDeviceManager.callActive = (this.config.rtc_type != RtcMode.VIDEO);

        AudioDeviceManager deviceManager = this.audioDeviceManager;
        boolean useSpeakerphone = this.config.rtc_type == RtcMode.VIDEO;
        OrcTrace.logInfo("RtcAudioDeviceManager", "init, useSpeakerphone -> " + useSpeakerphone);
        // On the first start only, this requests audio focus, sets the audio mode and unmutes the
        // microphone, then picks a default device by call type unless the app already chose one.
        // The wired and Bluetooth headset receivers are each registered once.
        if (!deviceManager.started) {
            deviceManager.audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            OrcTrace.logInfo("RtcAudioDeviceManager", "set audio mode: " + AudioDeviceManager.audioModeName(deviceManager.compatibility.audioMode));
            deviceManager.audioManager.setMode(deviceManager.compatibility.audioMode);
            deviceManager.setMicrophoneMute(false);
            if (!deviceManager.defaultDeviceSet.get()) {
                if (useSpeakerphone) {
                    deviceManager.defaultDevice = AudioDeviceManager.AudioDevice.SPEAKER_PHONE;
                } else {
                    deviceManager.defaultDevice = AudioDeviceManager.AudioDevice.EARPIECE;
                }
            } else {
                OrcTrace.logInfo("RtcAudioDeviceManager", "default audio device already set, ignore init value");
            }
            deviceManager.updateAudioDeviceState(3, false);
            if (deviceManager.wiredHeadsetReceiver == null) {
                OrcTrace.logError("RtcAudioDeviceManager", "registerForWiredHeadsetIntentBroadcast: receiver is null");
            } else if (!deviceManager.wiredHeadsetRegistered) {
                IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
                OrcTrace.logInfo("RtcAudioDeviceManager", "register wired headset receiver");
                deviceManager.context.registerReceiver(deviceManager.wiredHeadsetReceiver, filter);
                deviceManager.wiredHeadsetRegistered = true;
            }
            if (deviceManager.bluetoothHeadsetReceiver == null) {
                OrcTrace.logError("RtcAudioDeviceManager", "registerForBluetoothHeadsetIntentBroadcast: receiver is null");
            } else if (deviceManager.bluetoothReceiverRegistered) {
                OrcTrace.logInfo("RtcAudioDeviceManager", "Bluetooth Headset is already registered");
            } else {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
                filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
                filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
                OrcTrace.logInfo("RtcAudioDeviceManager", "register bluetooth headset receiver");
                deviceManager.context.registerReceiver(deviceManager.bluetoothHeadsetReceiver, filter);
                deviceManager.bluetoothReceiverRegistered = true;
            }
            deviceManager.started = true;
        }

        BitrateController controller = BitrateController.getInstance();
        int level = 0;
        // The floor level comes from the peer's network type only in one-to-one calls. Multi mode
        // and unknown types use 0. Example: type 2 gives 20.
        if (!this.multiMode) {
            // peer network type -> floor level
            switch (param.other_net_type) {
                case 1:
                    level = 40;
                    break;
                case 2:
                    level = 20;
                    break;
                case 11:
                    level = 50;
                    break;
                case 12:
                    level = 30;
                    break;
                default:
                    level = 0;
                    break;
            }
        }

        controller.setFloorLevel(level);

        // The audience receives but starts no sending here. setRole starts sending later if the
        // role changes.
        if (isAudience()) {
            OrcTrace.logInfo("RtcEngineImpl_J", "role is audience");
        } else {
            boolean ret = startVoiceSend();
            if (!ret) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (RtcEngineImpl.this.eventHandler != null) {
                            RtcEngineImpl.this.eventHandler.onDeviceEvent(RtcDeviceEvent.AUDIO_RECORDER_OPEN_ERROR, "start voice send error");
                        }
                    }
                });
            }
            if (this.config.rtc_type == RtcMode.VIDEO) {
                startVideoSend();
            }
        }

        // Replays joins queued before the call was established. callEstablished is already true,
        // so onUserJoin handles each one instead of queueing it again, and the map is not changed
        // during the loop.
        for (Long uid : this.pendingUsers.keySet()) {
            onUserJoin(uid, this.pendingUsers.get(uid));
        }
        this.pendingUsers.clear();
    }

    @Override
    public void onP2pState(int state) {
        OrcTrace.logInfo("RtcEngineImpl_J", "onP2PState->" + state);
    }

    /**
     * Queues the user until the call is established, with a later join of the same uid replacing
     * the earlier one. Then it starts playout and reception, adjusts the live frame rate, tells
     * the app, and sends the full local state to that user only.
     */
    @Override
    public synchronized void onUserJoin(final long remoteId, user_info user) {
        OrcTrace.logInfo("RtcEngineImpl_J", "onUserJoin->" + remoteId + ", " + user.toString());

        if (!this.callEstablished) {
            this.pendingUsers.put(remoteId, user);
            OrcTrace.logInfo("RtcEngineImpl_J", "pending user");
            return;
        }
        if (status.get() != 3) {
            OrcTrace.logInfo("RtcEngineImpl_J", "status not running");
            return;
        }

        // For a uid already present, its old voice, video and stats state is torn down before the
        // start. The existing UserState is kept, so a rejoin does not update the protocol version.
        if (this.userMap.containsKey(remoteId)) {
            this.videoEngine.stopRemoteRender(remoteId);
            this.videoEngine.stopReceive(remoteId);
            this.videoEngine.removeChannel(remoteId);
            this.voiceEngine.stopPlayout(remoteId);
            this.voiceEngine.stopReceiving(remoteId);
            this.voiceEngine.deleteChannel(remoteId);

            if (this.statsReporter != null) {
                this.statsReporter.removeUser(remoteId);
            }
        } else {
            UserState us = new UserState();
            us.uid = remoteId;
            us.protocolVersion = user.net_version;
            us.joinType = user.join_type;
            this.userMap.put(remoteId, us);
        }

        startVoicePlayout(remoteId);
        startVideoReceive(remoteId);
        refreshVideoReceive();

        if (this.eventHandler != null) {
            this.eventHandler.onUserJoined(remoteId);
        }

        notifySyncStatus(StatsReporter.SyncType.SYNC_ALL_STATUS, remoteId);
    }

    /**
     * Tears down the user's voice and then video, removes it from userMap and the stats reporter,
     * and re-checks the live frame rate before telling the app. Ignored unless status is 3.
     */
    @Override
    public synchronized void onUserLeave(final long remoteId, int reason) {
        OrcTrace.logInfo("RtcEngineImpl_J", "onUserLeave->" + remoteId + " #" + reason);

        if (status.get() != 3) {
            OrcTrace.logInfo("RtcEngineImpl_J", "status not running");
            return;
        }

        stopVoicePlayout(remoteId);
        stopVoiceReceiving(remoteId);
        deleteVoiceChannel(remoteId);
        stopVideoRendering(remoteId);
        stopVideoReceive(remoteId);
        deleteVideoChannel(remoteId);

        this.userMap.remove(Long.valueOf(remoteId));
        this.statsReporter.removeUser(remoteId);

        refreshVideoReceive();
        OrcTrace.logInfo("RtcEngineImpl_J", "user remained->" + this.userMap.size());

        if (this.eventHandler != null) {
            this.eventHandler.onUserLeave(remoteId, reason);
        }
    }

    /**
     * Called on the network's thread and not synchronized. Packets that arrive before the call is
     * established are dropped. The receiver is looked up and fed under the read lock, and packets
     * from unknown senders are ignored.
     */
    @Override
    public void onVideoRecv(byte[] data, long remoteUid, int frameType, int length) {
        if (!this.callEstablished) {
            return;
        }

        VideoReceiverManager receivers = this.videoEngine.receiverManager;
        try {
            receivers.lock.readLock().lock();
            VideoReceiverBase receiver = (VideoReceiverBase) receivers.receivers.get(remoteUid);
            if (receiver != null) {
                receiver.onPacket(frameType, data, length);
            }
        } finally {
            receivers.lock.readLock().unlock();
        }
    }

    /**
     * Passes the packet, from offset 0 with its timestamp, to the native engine for that user's
     * channel. Packets that arrive before the call is established are dropped.
     */
    @Override
    public void onAudioRecv(byte[] data, long remoteUid, int timestamp, int length) {
        if (!this.callEstablished) {
            return;
        }

        VoiceEngineImpl voice = this.voiceEngine;
        if (voice.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            nativeEngine.receivePacket(nativeEngine.nativeHandle, remoteUid, data, 0, length, timestamp);
        }
        voice.nativeEngine.release();
    }

    @Override
    public void onServerDisconnected() {
        OrcTrace.logInfo("RtcEngineImpl_J", "onDisconnectServer");

        if (status.get() != 3) {
            OrcTrace.logInfo("RtcEngineImpl_J", "status not running");
            return;
        }
        if (this.eventHandler != null) {
            this.eventHandler.onDisconnectServer();
        }
    }

    /**
     * Not gated on status, unlike most callbacks here, so it still reaches the app after
     * leaveChannel has moved status away from 3.
     */
    @Override
    public void onLogoutFinish() {
        OrcTrace.logInfo("RtcEngineImpl_J", "onSelfLeave");
        if (this.eventHandler != null) {
            this.eventHandler.onLeaveChannel();
        }
    }

    @Override
    public void onPeerDisconnected() {
        OrcTrace.logInfo("RtcEngineImpl_J", "onPeerDisconnected");
    }

    /**
     * Stores the quality code for the key frame throttle and passes it to the app directly on the
     * calling thread, not through the main handler.
     */
    @Override
    public void onNetStateChange(long remoteUid, int code) {
        OrcTrace.logInfo("RtcEngineImpl_J", "onNetChange->" + code);

        if (status.get() != 3) {
            OrcTrace.logInfo("RtcEngineImpl_J", "status not running");
            return;
        }

        this.networkQuality = code;
        if (this.eventHandler != null) {
            this.eventHandler.onNetworkQuality(remoteUid, code);
        }
    }

    /**
     * Applies the new bitrate to the native send codec whenever a voice engine exists, then
     * returns 0.
     */
    @Override
    public int onAudioSendRateChange(int bitrate) {
        OrcTrace.logInfo("RtcEngineImpl_J", "Voice bitrate->" + bitrate);
        if (status.get() != 3) {
            OrcTrace.logInfo("RtcEngineImpl_J", "status not running");
        }

        if (this.voiceEngine != null) {
            VoiceEngineImpl voice = this.voiceEngine;
            if (voice.nativeEngine.acquire(false)) {
                VoiceEngineNative nativeEngine = voice.nativeEngine;
                nativeEngine.setSendCodecRate(nativeEngine.nativeHandle, bitrate);
            }
            voice.nativeEngine.release();
        }
        return 0;
    }

    /**
     * The code goes to setFloorLevel as it is, without the type-to-level mapping that onConnected
     * applies.
     */
    @Override
    public void onOtherNetChange(int code) {
        OrcTrace.logInfo("RtcEngineImpl_J", "onPeerNetTypeChange->" + code);
        if (status.get() != 3) {
            OrcTrace.logInfo("RtcEngineImpl_J", "status not running");
            return;
        }

        BitrateController.getInstance().setFloorLevel(code);
    }

    @Override
    public void onProtocolIncompatible(int code) {
        OrcTrace.logInfo("RtcEngineImpl_J", "onProtocolIncompatible->" + code);
        if (status.get() != 3) {
            OrcTrace.logInfo("RtcEngineImpl_J", "status not running");
            return;
        }

        if (this.eventHandler != null) {
            this.eventHandler.onProtocolIncompatible(code);
        }
    }

    /**
     * Returns -1 outside a call or in live mode, which keeps a fixed packet size. Otherwise it
     * passes level < 0 as the native flag and returns the native result.
     */
    @Override
    public int onSendFrequencyChange(int level) {
        OrcTrace.logInfo("RtcEngineImpl_J", "voice packet size->" + level);
        if (status.get() != 3) {
            OrcTrace.logInfo("RtcEngineImpl_J", "status not running");
            return -1;
        }

        if (isLiveMode()) {
            OrcTrace.logInfo("RtcEngineImpl_J", "adjest packet size unsupported in live mode");
            return -1;
        }

        VoiceEngineImpl voice = this.voiceEngine;
        int ret = 0;
        if (voice.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            ret = nativeEngine.adjustPacketSize(nativeEngine.nativeHandle, level < 0);
        }
        voice.nativeEngine.release();
        return ret;
    }

    /**
     * Returns -1 outside a call. The bitrate is applied only while video is being sent, and 0 is
     * returned either way.
     */
    @Override
    public int onVideoSendRateChange(int bitrate) {
        OrcTrace.logInfo("RtcEngineImpl_J", "Video bitrate->" + bitrate);

        if (status.get() != 3) {
            OrcTrace.logInfo("RtcEngineImpl_J", "status not running");
            return -1;
        }

        if (this.videoEngine.engineImpl.isSending()) {
            this.videoEngine.engineImpl.setBitrate(bitrate);
        }
        return 0;
    }

    /**
     * Notifications from users not in userMap, including users still pending, are dropped. The
     * bytes are decoded with the platform default charset, while sendCommand encodes UTF-8.
     */
    @Override
    public void onAppNotifyRecv(byte[] data, long remoteId) {
        if (data == null || this.statsReporter == null || !this.userMap.containsKey(remoteId)) {
            return;
        }

        String cmd = new String(data);
        this.statsReporter.handleCommand(cmd, remoteId);
    }

    /**
     * Clears the pending flag under liveLock whatever the outcome. Only success turns liveMode on,
     * which isLiveMode then honours in multi mode.
     */
    @Override
    public void onStartLive(int code) {
        synchronized (this.liveLock) {
            this.liveRunning = false;
            if (code == RtcCode.LIVE_COMMON_OK) {
                this.liveMode = true;
            }
        }

        if (this.eventHandler != null) {
            this.eventHandler.onStartLiveResult(code);
        }
    }

    /**
     * Clears the pending flag under liveLock. Only success turns liveMode off.
     */
    @Override
    public void onStopLive(int code) {
        synchronized (this.liveLock) {
            this.liveRunning = false;
            if (code == RtcCode.LIVE_COMMON_OK) {
                this.liveMode = false;
            }
        }

        if (this.eventHandler != null) {
            this.eventHandler.onStopLiveResult(code);
        }
    }

    /**
     * Called with encoded audio. It is sent only while the net engine state is 1 and dropped
     * silently otherwise; sendVideoPacket below follows the same rule.
     */
    @Override
    public void sendAudioPacket(byte[] data, int offset, int length) {
        if (this.netEngine != null) {
            if (this.netEngine.state.get() == 1) {
                Netlib.sendAudio(data, offset, length);
            }
        }
    }

    @Override
    public void sendVideoPacket(byte[] data, int length, int priority) {
        if (this.netEngine != null) {
            if (this.netEngine.state.get() == 1) {
                Netlib.sendVideo(data, length, priority);
            }
        }
    }

    //-------------------- Audio ---------------------
    @Override
    public synchronized void muteRemoteAudioStream(long uid, boolean muted) {
        // Uses the native playing state as the test for muted and acts only on a change. Unmuting
        // recreates the channel and receiving through startVoicePlayout.
        if (muted) {
            if (!remoteAudioStreamMuted(uid)) {
                stopVoicePlayout(uid);
            }
        } else {
            if (remoteAudioStreamMuted(uid)) {
                startVoicePlayout(uid);
            }
        }
    }

    /**
     * Mutes the native sender and stores the flag that startVoiceSend reapplies. Peers are told
     * only in an established call.
     */
    @Override
    public synchronized boolean muteLocalAudioStream(boolean mute) {
        if (isAudience()) {
            OrcTrace.logInfo("RtcEngineImpl_J", "audience unsupported muteLocalAudioStream");
            return false;
        }
        this.voiceEngine.setMute(mute);
        this.localAudioMuted = mute;
        if (this.callEstablished) {
            notifySyncStatus(StatsReporter.SyncType.SYNC_AUDIO_MUTE, -1L);
        }
        return true;
    }

    /**
     * Reads the native state, not localAudioMuted. Returns false when the native engine cannot be
     * acquired.
     */
    @Override
    public synchronized boolean localAudioStreamMuted() {
        VoiceEngineImpl voice = this.voiceEngine;
        boolean muted = false;
        if (voice.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            muted = nativeEngine.isMute(nativeEngine.nativeHandle);
        }
        voice.nativeEngine.release();
        return muted;
    }

    /**
     * Not playing counts as muted, which covers users without a channel and the case where the
     * native engine cannot be acquired.
     */
    @Override
    public synchronized boolean remoteAudioStreamMuted(long uid) {
        VoiceEngineImpl voice = this.voiceEngine;
        boolean playing = false;
        if (voice.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            playing = nativeEngine.playing(nativeEngine.nativeHandle, uid);
        }
        voice.nativeEngine.release();
        return !playing;
    }

    @Override
    public synchronized boolean speakerEnabled() {
        return this.audioDeviceManager.currentDevice == AudioDeviceManager.AudioDevice.SPEAKER_PHONE;
    }

    @Override
    public synchronized void setSpeaker(boolean enabled) {
        this.audioDeviceManager.setDefaultSpeaker(enabled);
    }

    /**
     * Sends a UTF-8 text notification to one user, only in an established call at status 3. With
     * net state other than 1 it is dropped silently; in the other failing cases a log line is
     * written.
     */
    @Override
    public void sendCommand(String command, long uid) {
        if (this.callEstablished && this.status.get() == 3 && this.netEngine != null) {
            if (this.netEngine.state.get() == 1) {
                byte[] bytes = command.getBytes(Charset.forName("UTF-8"));
                Netlib.sendNotify(bytes, bytes.length, uid);
            }
            return;
        }
        OrcTrace.logInfo("RtcEngineImpl_J", "can not send command");
    }

    //-------------------- StatReporter Callback ---------------------
    @Override
    public void onMuteStatusChange(final long uid, final boolean muted) {
        // Peer status callbacks from the stats reporter are passed to the app on the main thread,
        // each carrying the reporting user's id.
        OrcTrace.logInfo("RtcEngineImpl_J", "onMuteStatusChange->" + uid + "#" + muted);
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onUserMuteAudio(uid, muted);
                }
            }
        });
    }

    /**
     * Only reported during video calls; a stopped camera is passed to the app as muted video.
     */
    @Override
    public void onCameraStatusChange(final long uid, final boolean stopped) {
        OrcTrace.logInfo("RtcEngineImpl_J", "onCameraStatusChange->" + uid + "#" + stopped);
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The call type is read when the runnable runs, not when the status arrived.
                if (RtcEngineImpl.this.eventHandler != null && RtcEngineImpl.this.config.rtc_type == RtcMode.VIDEO) {
                    RtcEngineImpl.this.eventHandler.onUserMuteVideo(uid, stopped);
                }
            }
        });
    }

    /**
     * Any type other than VIDEO is reported to the app as a switch to audio.
     */
    @Override
    public void onRtcModeChange(final long uid, final int type) {
        OrcTrace.logInfo("RtcEngineImpl_J", "onRtcModeChange->" + uid + "#" + type);
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    if (type == RtcMode.VIDEO) {
                        RtcEngineImpl.this.eventHandler.onUserSwitchToVideo(uid);
                        return;
                    }
                    RtcEngineImpl.this.eventHandler.onUserSwitchToAudio(uid);
                }
            }
        });
    }

    @Override
    public void onRecordStatusChange(final long uid, final boolean started) {
        OrcTrace.logInfo("RtcEngineImpl_J", "onRecordStatusChange->" + uid + "#" + started);
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onUserRecordStatusChange(uid, started);
                }
            }
        });
    }

    // -----------------------video engine events ----------------------
    @Override
    public void onFirstVideoFrameAvailable(final long uid) {
        OrcTrace.logInfo("RtcEngineImpl_J", "onFirstVideoFrameAvailable->" + uid);
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onFirstVideoFrameAvailable(uid);
                }
            }
        });
    }

    /**
     * Video device event types are translated by toVideoDeviceCode. Unmapped types reach the app
     * as 0.
     */
    @Override
    public void onChannelMessage(long uid, final int type, final String msg) {
        OrcTrace.logInfo("RtcEngineImpl_J", "onVideoDeviceEvent->" + uid + "#" + type + "#" + msg);
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onDeviceEvent(toVideoDeviceCode(type), msg);
                }
            }
        });
    }

    /**
     * Multi mode never sends requests. Example: with networkQuality 2, a new request needs more
     * than 3000 ms since the last one, while quality 0 needs more than 1000 ms. The request goes
     * only to the user whose stream asked for it.
     */
    @Override
    public void onRemoteKeyFrameRequest(long uid) {
        // throttle key frame requests, the interval grows with a worse network quality
        if (!this.multiMode && SystemClock.elapsedRealtime() - this.lastKeyFrameTime > 1000 * (this.networkQuality + 1)) {
            notifySyncStatus(StatsReporter.SyncType.REQ_VIDEO_KEY_FRAME, uid);
            OrcTrace.logInfo("RtcEngineImpl_J", "request remote key frame!");
            this.lastKeyFrameTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Passed to the app only when key_video_fps_reported is enabled. Otherwise the reports are
     * dropped.
     */
    @Override
    public void onVideoFpsReported(final long uid, final int fps) {
        if (this.fpsReported) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (RtcEngineImpl.this.eventHandler != null) {
                        RtcEngineImpl.this.eventHandler.onVideoFpsReported(uid, fps);
                    }
                }
            });
        }
    }

    @Override
    public void onFirstFrameRendered(final long uid) {
        OrcTrace.logInfo("RtcEngineImpl_J", "onFirstFrameRendered->" + uid);
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onFirstVideoFrameRendered(uid);
                }
            }
        });
    }

    @Override
    public void onFrameResolutionChanged(final long uid, final int width, final int height, final int angle) {
        OrcTrace.logInfo("RtcEngineImpl_J", "onFrameResolutionChanged->" + uid + "#" + width + "x" + height + ":" + angle);
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onVideoFrameResolutionChanged(uid, width, height, angle);
                }
            }
        });
    }

    @Override
    public void onSnapshot(final long uid, final boolean success, final String path) {
        OrcTrace.logInfo("RtcEngineImpl_J", "onSnapshot->" + uid + "#" + success);
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onTakeSnapshotResult(uid, success, path);
                }
            }
        });
    }

    @Override
    public void onCapturerStarted(final boolean success) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onVideoCapturerStarted(success);
                }
            }
        });
    }

    @Override
    public void onCapturerStopped() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onVideoCapturerStopped();
                }
            }
        });
    }

    //-------------------- Frame Filter ---------------------
    @Override
    public int deliverFrame(NRtcVideoFrame frame) {
        // Called synchronously on the video thread, not posted. Returns the app filter's result,
        // or 0 when there is no handler.
        if (this.eventHandler != null) {
            return this.eventHandler.onVideoFrameFilter(frame);
        }
        return 0;
    }

    /**
     * Asks the local encoder for a key frame when a peer requests one.
     */
    @Override
    public void onRequestKeyFrame(long uid) {
        OrcTrace.logInfo("RtcEngineImpl_J", "onRequestKeyFrame->" + uid);
        this.videoEngine.engineImpl.requestKeyFrame();
    }

    //-------------------- Record ---------------------
    @Override
    public void onStorageLow(long warning) {
        // Low storage ends local recording and reports the paths with state 1.
        OrcTrace.logError("RtcEngineImpl_J", "onRecordWarning ->" + warning);
        stopRecorderImpl(1);
    }

    /**
     * While net state is 1, this passes the controller's audio range, RTT thresholds, video range
     * and quality to the network layer. It also overwrites videoQuality with the controller's
     * value, replacing whatever key_video_quality set.
     */
    @Override
    public void onBitrateChanged(boolean initial, boolean videoChanged, boolean audioChanged) {
        BitrateRange range = BitrateController.getInstance().getSuggestedBitrate();
        BitrateRange audioRange = BitrateController.getInstance().getAudioBitrateRange();
        {
            int aMax = audioRange.max;
            int aMin = audioRange.min;
            int rttMax = BitrateController.getInstance().getRttMaxThreshold();
            int rttMin = BitrateController.getInstance().getRttMinThreshold();

            if (this.netEngine.state.get() == 1) {
                Netlib.setAudioRateAndRttThreshold(aMin, aMax, rttMin, rttMax);
                Netlib.setVideoRateThreshold(range.min, range.init, range.max);
            }
        }

        videoQuality = BitrateController.getInstance().getVideoQuality();
        if (this.netEngine.state.get() == 1) {
            Netlib.setVideoQuality(videoQuality);
        }

        if (initial || videoChanged) {
            OrcTrace.logInfo("RtcEngineImpl_J", "video bitrate -> " + range.toString());
        }
        if (initial || audioChanged) {
            OrcTrace.logInfo("RtcEngineImpl_J", "audio bitrate -> " + audioRange.toString());
        }
    }

    /**
     * Tells the app about the new type. Then, for any type except 70, it logs in again to refresh
     * the session: after 1000 ms on the main thread for user_type 2, otherwise at once on the
     * calling thread. refreshLiveStatus does nothing outside status 3.
     */
    @Override
    public void onNetworkTypeChanged(final int type) {
        OrcTrace.logInfo("RtcEngineImpl_J", "onConnectionTypeChanged (" + type + ")");
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onConnectionTypeChanged(type);
                }
            }
        });

        if (type == 70) {
            return;
        }
        if (this.config.user_type == 2) {
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RtcEngineImpl.this.refreshLiveStatus();
                }
            }, 1000L);
        } else {
            refreshLiveStatus();
        }
    }

    //-------------------- Audio Device---------------------
    @Override
    public void onMessage(final int code, final String message) {
        // Audio device events from the voice engine are translated by toAudioDeviceCode. Unmapped
        // types reach the app as 0.
        OrcTrace.logInfo("RtcEngineImpl_J", "onAudioDeviceEvent->" + code + "#" + message);
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onDeviceEvent(toAudioDeviceCode(code), message);
                }
            }
        });
    }

    /**
     * Called synchronously on the audio path, not posted. Returns the app filter's result, or 0
     * when there is no handler.
     */
    @Override
    public int processFrame(NRtcAudioFrame frame) {
        if (this.eventHandler != null) {
            return this.eventHandler.onAudioFrameFilter(frame);
        }
        return 0;
    }

    /**
     * Each report gets its own arrays, filled here and read later on the main thread by the posted
     * callback.
     */
    @Override
    public void onSpeakerReport(final int speakerCount, long[] ssrcArr, int[] volumeArr, final int totalVolume) {
        // speakerCount must not exceed the lengths of ssrcArr and volumeArr, or the copy throws
        // ArrayIndexOutOfBoundsException.
        final long[] speakerIds = new long[speakerCount];
        final int[] speakerVolumes = new int[speakerCount];
        for (int i = 0; i < speakerCount; i++) {
            long id = ssrcArr[i];
            int volume = volumeArr[i];
            // id 0 stands for the local user
            if (id == 0) {
                id = this.config.user_id;
            }
            speakerIds[i] = id;
            speakerVolumes[i] = volume;
        }
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onReportSpeaker(speakerCount, speakerIds, speakerVolumes, totalVolume);
                }
            }
        });
    }

    /**
     * Example: 11 gives 0, 12 gives 1, and 13 or 20 give 2.
     */
    private static int mapProtocolVersion(int version) {
        if (version == 12) {
            return 1;
        } else if (version >= 13) {
            return 2;
        }
        return 0;
    }

    // maps a video device event type to the public device event code
    private static int toVideoDeviceCode(int type) {
        switch (type) {
            case 1:
                return RtcDeviceEvent.CAMERA_OPENING;
            case 2:
                return RtcDeviceEvent.CAMERA_OPEN_ERROR;
            case 3:
                return RtcDeviceEvent.CAMERA_RUNNING_FREEZED;
            case 4:
                return RtcDeviceEvent.CAMERA_CLOSED;
            case 5:
                return RtcDeviceEvent.CAMERA_OPENED;
            case 10:
                return RtcDeviceEvent.CAMERA_SWITCH_OK;
            case 11:
                return RtcDeviceEvent.CAMERA_SWITCH_ERROR;
            // Types 6 to 9, and any value not listed above, map to 0.
            default:
                return 0;
        }
    }

    // maps an audio device event type to the public device event code
    private static int toAudioDeviceCode(int type) {
        switch (type) {
            case 1:
                return RtcDeviceEvent.AUDIO_RECORDER_OPENING;
            case 2:
                return RtcDeviceEvent.AUDIO_RECORDER_OPEN_ERROR;
            case 3:
                return RtcDeviceEvent.AUDIO_RECORDER_RUNNING_FREEZED;
            case 4:
                return RtcDeviceEvent.AUDIO_RECORDER_CLOSED;
            case 5:
                return RtcDeviceEvent.AUDIO_RECORDER_OPENED;
            // Any type outside 1 to 5 maps to 0.
            default:
                return 0;
        }
    }
}
