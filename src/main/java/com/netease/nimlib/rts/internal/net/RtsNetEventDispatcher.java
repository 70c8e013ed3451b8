/*
 * Bridges callbacks from the native network layer to an RtsEventListener: each cb_ method captures
 * its arguments in a Runnable, posts it to a Handler on the main looper and returns 0 at once, so
 * listener methods run later on the main thread. The instance owns a Netlib created in the
 * constructor and released through uninit. Three static flags are shared by every instance, and
 * the logout-finish callback marks completion and disposes the Netlib only if a logout was already
 * requested.
 */
package com.netease.nimlib.rts.internal.net;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.log.Logger;

public final class RtsNetEventDispatcher implements net_callback {

    private RtsEventListener listener;
    private Handler handler;

    /**
     * Read here only by the logout-finish Runnable; when it is true there, that Runnable calls
     * uninit.
     */
    public static boolean logoutRequested = false;
    public static boolean logoutFinished = false;
    public static boolean initialized = false;

    public Netlib netlib;

    public RtsNetEventDispatcher(RtsEventListener listener) {
        this.listener = listener;
        netlib = new Netlib();
        handler = null;

        // native callbacks are forwarded to the main thread
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Logs, then returns whatever Netlib.dispose reports; the logout-finish Runnable calls this on
     * the main thread when logoutRequested is set.
     */
    public final boolean uninit() {
        Logger.i("Rts", "uninit_impl");
        return netlib.dispose();
    }

    @Override
    public final int cb_logout_finish_callback() {
        // If logoutRequested is still false when this Runnable runs, only logoutFinished is set
        // and the Netlib stays alive.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                logoutFinished = true;
                if (logoutRequested) {
                    RtsNetEventDispatcher.this.uninit();
                }
            }
        });
        return 0;
    }



    @Override
    public final int cb_connected() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // listener is set only by the constructor, so this check guards against a null
                // passed there; every forwarding Runnable repeats it.
                if (listener != null) {
                    listener.onConnected();
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_user_leave(final long uid, final int reason) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (listener != null) {
                    listener.onUserLeave(uid, reason);
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_peer_disconnected() {
        // Returns 0 without posting anything, so the listener is never told of a peer disconnect.
        return 0;
    }

    @Override
    public final int cb_server_disconnected() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (listener != null) {
                    listener.onServerDisconnected();
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_login(final auth_result result) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (listener != null) {
                    listener.onLogin(result);
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_data_recv(final byte[] data, final int length, long ts, final long uid) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (listener != null) {
                    listener.onDataReceived(data, length, uid);
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_error_callback(final int code) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (listener != null) {
                    listener.onError(code);
                }
            }
        });
        return 0;
    }

    @Override
    public final int cb_user_join(final user_info info) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (listener != null) {
                    listener.onUserJoin(info);
                }
            }
        });
        return 0;
    }

    /**
     * Every method is invoked from a Runnable posted to the main looper, never directly on the
     * native callback's thread.
     */
    public interface RtsEventListener {
        void onUserJoin(user_info info);

        void onError(int errorCode);

        void onDataReceived(byte[] data, int length, long remoteUid);

        void onServerDisconnected();

        void onLogin(auth_result result);

        void onUserLeave(long uid, int reason);

        void onConnected();
    }
}
