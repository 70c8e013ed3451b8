/*
 * Bridges a native networking library to a Java listener for a real-time call session. The
 * lifecycle calls init, login, relogin, logout and uninit move a shared AtomicInteger state
 * through a fixed cycle. Each first claims the busy value 5 by compare-and-set, so only a call
 * made from the expected state reaches Netlib. The native side reports events through the
 * net_callback methods; most capture or parse their arguments and post them to the main looper for
 * the listener. Media frames and the send-frequency query go to the listener directly on the
 * calling thread. A logout-finish event returns the state to inited and, if uninit was requested
 * earlier, completes it.
 */
package com.netease.nrtc.net;

import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.trace.OrcTrace;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class NetEngine implements net_callback {

    public interface NetEngineListener {
        void onLogin(auth_result result);
        void onConnected(rtc_parameter info);
        void onP2pState(int result);
        void onUserJoin(long clientId, user_info info);
        void onUserLeave(long clientId, int type);
        void onVideoRecv(byte[] data, long remoteUid, int frameType, int length);
        void onAudioRecv(byte[] data, long remoteUid, int timestamp, int length);
        void onServerDisconnected();
        void onLogoutFinish();
        void onPeerDisconnected();
        void onNetStateChange(long clientId, int state);
        void onOtherNetChange(int netType);
        void onProtocolIncompatible(int protocol);
        int onSendFrequencyChange(int frequency_levels);
        int onVideoSendRateChange(int rateLocalSend);
        void onAppNotifyRecv(byte[] data, long session);
        int onAudioSendRateChange(int rateLocalSend);
        void onStartLive(int result);
        void onStopLive(int result);
    }


    /**
     * May be null; every dispatch checks it before use, so events arriving with no listener are
     * dropped.
     */
    private NetEngineListener listener;
    /**
     * Bound to the main looper, so posted listener calls run on the main thread in the order they
     * were posted.
     */
    private Handler handler;
    // 0 = logged out, 1 = logged in, 2 = logging out, 4 = inited, 5 = busy
    public AtomicInteger state = new AtomicInteger(0);
    /**
     * Set by uninit and cleared by a successful-entry init; when the logout-finish callback sees
     * it set, it calls uninit again, so a release requested while logged in completes after
     * logout.
     */
    private AtomicBoolean uninitPending = new AtomicBoolean(false);
    
    public NetEngine(NetEngineListener listener) {
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only proceeds from state 0; a second init while inited sees state 4, fails the
     * compare-and-set and returns false without touching the native side. On success the state
     * becomes 4, on failure it goes back to 0.
     */
    public final synchronized boolean init() {
        OrcTrace.logInfo("NetEngine_J", "init called");
        boolean result = false;
        if (state.compareAndSet(0, 5)) {
            // Paired with the release on failure below or with the one in uninit, so each
            // successful init holds one retain until teardown.
            OrcTrace.retain();
            uninitPending.set(false);
            OrcTrace.logInfo("NetEngine_J", "init start");
            rtc_parameter data = new rtc_parameter();
            auth_result authresult = new auth_result();
            // The native init reports success with a positive value; zero or negative counts as
            // failure.
            result = (Netlib.init(this, data, authresult) > 0);
            OrcTrace.logInfo("NetEngine_J", "init -> " + (result ? "ok" : "error"));
            if (!result) {
                OrcTrace.release();
            }
            state.set(result ? 4 : 0);
        }
        return result;
    }
    /**
     * Not synchronized and checks only for state 1, so the mode is forwarded while logged in and
     * silently ignored in every other state.
     */
    public final void setRtcMode(int mode) {
        if (state.get() == 1) {
            OrcTrace.logInfo("NetEngine_J", "set rtc mode " + mode);
            Netlib.setMode(mode);
        }
    }

    public final synchronized boolean uninit() {
        // Recorded before the state check so that a call arriving in any other state is remembered
        // and replayed by the logout-finish callback.
        uninitPending.set(true);
        OrcTrace.logInfo("NetEngine_J", "uninit called");
        // From state 4 the native side is torn down and the state returns to 0.
        if (state.compareAndSet(4, 5)) {
            OrcTrace.logInfo("NetEngine_J", "uninit impl start ");
            final int err = Netlib.uninit();
            OrcTrace.logInfo("NetEngine_J", "uninit impl done(" + err + ")");
            OrcTrace.release();
            state.set(0);
        } else if (state.get() == 1) {
            logout(0, 0, 0);
            OrcTrace.logError("NetEngine_J", "exception -> need logout");
            return false;
        }
        // In state 0, 2 or 5 nothing native happens and true is returned, with the pending flag
        // left set.
        return true;
    }

    public final synchronized boolean login(net_config data) {
        OrcTrace.logInfo("NetEngine_J", "login called");
        // Only an inited engine can log in; the busy value blocks a concurrent init, uninit or
        // second login until the native call returns.
        if (!state.compareAndSet(4, 5)) {
            return false;
        }
        int result = Netlib.login(data);
        // The config is logged after the native call, one line per group of settings from
        // net_config.toLog.
        List<String> logs = data.toLog();
        for (String val : logs) {
            OrcTrace.logInfo("NetEngine_J", val);
        }
        OrcTrace.logInfo("NetEngine_J", "login -> " + result);
        // A zero result means logged in (state 1); any other value returns the engine to state 4
        // so login can be tried again.
        state.set((result == 0 ? 1 : 4));
        return (result == 0);
    }

    public final synchronized boolean relogin() {
        OrcTrace.logInfo("NetEngine_J", "relogin called");
        if (!state.compareAndSet(1, 5)) {
            return false;
        }
        OrcTrace.logInfo("NetEngine_J", "relogin start");
        int result = Netlib.relogin();
        OrcTrace.logInfo("NetEngine_J", "relogin -> " + result);
        // The state goes back to 1 whatever relogin returns; only the boolean result reports
        // failure.
        state.set(1);
        return (result == 0);
    }

    /**
     * Static and stateless: these go straight to the native side without checking the login state.
     */
    public static boolean startLive(String flvUrl) {
        return Netlib.startLive(flvUrl);
    }

    public static boolean stopLive() {
        return Netlib.stopLive();
    }

    /**
     * Returns null without calling the native side unless logged in. The three ints are passed
     * through unchanged; uninit passes zeros.
     */
    public final synchronized long[] logout(int unused1, int unused2, int unused3) {
        OrcTrace.logInfo("NetEngine_J", "logout called");
        if (!state.compareAndSet(1, 5)) {
            return null;
        }
        OrcTrace.logInfo("NetEngine_J", "logout start");
        long[] info = Netlib.logout(unused1, unused2, unused3);
        OrcTrace.logInfo("NetEngine_J", "logout -> OK");
        // State 2 lasts until cb_logout_finish_callback sets 4; until then login, relogin and the
        // teardown branch of uninit all refuse.
        state.set(2);
        return info;
    }

    /**************************************************** 回调消息 ***********************************************************************************/
    @Override
    public final int cb_login(final String result) {
        // Parsing runs on the caller's thread before posting; the result is null for an empty
        // string or one with no key-value pairs, and the listener receives it as is.
        final auth_result authresult = auth_result.unflatten(result);
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onLogin(authresult);
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_connected(final String info) {
        // Yields null unless the string has exactly ten distinct keys, as rtc_parameter.unflatten
        // requires.
        final rtc_parameter data = rtc_parameter.unflatten(info);
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnected(data);
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_user_join(final long clientid, final String info) {
        // Yields null unless the string has exactly two distinct keys.
        final user_info data = user_info.unflatten(info);
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onUserJoin(clientid, data);
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_user_leave(final long clientid, final int type) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onUserLeave(clientid, type);
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_p2p_state(final int result) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onP2pState(result);
                }
            }
        });
        return 0;
    }

    /**
     * Delivered synchronously on the calling thread instead of posted, so the listener handles
     * each frame there while the callback is still running; audio below works the same way.
     */
    @Override
    public final int cb_video_recv(final byte[] data, final long remoteUid, final int frameType, final int length, final int unused) {
        if (listener != null) {
            listener.onVideoRecv(data, remoteUid, frameType, length);
        }
        return 0;
    }

    @Override
    public final int cb_audio_recv(final byte[] data, final long remoteUid, final int timestamp, final int length) {
        if (listener != null) {
            listener.onAudioRecv(data, remoteUid, timestamp, length);
        }
        return 0;
    }

    /**
     * Acknowledged with 0 and not forwarded; the mode change, key change and app data callbacks
     * are handled the same way.
     */
    @Override
    public final int cb_voice_disrecv_callback() {
        return 0;
    }

    @Override
    public final int cb_server_disconnected() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onServerDisconnected();
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_peer_disconnected() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onPeerDisconnected();
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_netstate_change(final long clientid, final int status) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onNetStateChange(clientid, status);
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_mode_change(int old_mode) {
        return 0;
    }

    @Override
    public final int cb_audio_key_change(long unused1, int unused2) {
        return 0;
    }

    @Override
    public final int cb_video_key_change(long unused1, int unused2) {
        return 0;
    }

    /**
     * Synchronous because the listener's answer is returned to the native side; with no listener
     * the result is -1.
     */
    @Override
    public final int cb_send_frequency_change_callback(int level) {
        int result = 0;
        if (listener != null) {
            result = listener.onSendFrequencyChange(level);
        } else {
            result = -1;
        }
        return result;
    }

    @Override
    public final int cb_protocal_incompatible(final int event) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onProtocolIncompatible(event);
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_other_net_change(final int status) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onOtherNetChange(status);
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_logout_finish_callback() {

        handler.post(new Runnable() {

            @Override
            public void run() {
                OrcTrace.logInfo("NetEngine_J", "logout finish");
                // Runs on the main thread after any earlier posted events; setting 4 here is what
                // lets the compare-and-set from 4 in uninit succeed when it is replayed below.
                state.set(4);
                if (listener != null) {
                    listener.onLogoutFinish();
                }
                // 自动释放
                if (uninitPending.get()) {
                    uninit();
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_app_notify_recv(final byte[] data, final long session) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onAppNotifyRecv(data, session);
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_video_sendrate_change(final int gateway_rate) {
        // The listener's returned rate is discarded because the call is posted; the native side
        // gets 0 here and in the audio rate callback.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoSendRateChange(gateway_rate);
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_audio_sendrate_change(final int rate) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onAudioSendRateChange(rate);

                }
            }
        });
        return 0;
    }

    @Override
    public void cb_start_live(final int retCode) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onStartLive(retCode);
                }
            }
        });
    }

    @Override
    public void cb_stop_live(final int retCode) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onStopLive(retCode);
                }
            }
        });
    }

    @Override
    public int cb_app_data_recv(final byte[] data, final long len, final int type, final int timstamp) {
        return 0;
    }

}
