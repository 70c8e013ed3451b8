/*
 * Runs a data tunnel on the native tunnel library. start initialises the native user and logs it
 * into the channel, send and stop map straight onto native calls, and release disposes of the
 * native user. Native callbacks go through RtsNetEventDispatcher into the RtsEventListener methods
 * here, and each one passes its values on to the ChannelListener. The lifecycle flags are statics
 * on the dispatcher, so every engine instance shares them.
 */
package com.netease.nimlib.rts.internal;

import android.content.Context;

import com.netease.nimlib.rts.internal.net.RtsNetEventDispatcher;
import com.netease.nimlib.rts.internal.net.auth_result;
import com.netease.nimlib.rts.internal.net.user_info;
import com.netease.nrtc.util.NativeLibLoader;

/**
 * The TCP data tunnel over the tunnel's native library. Its events reach the ChannelListener on the
 * main thread through RtsNetEventDispatcher.
 */
public final class RtsEngineImpl implements RtsEngine, RtsNetEventDispatcher.RtsEventListener {
    private final ChannelListener listener;
    private final RtsNetEventDispatcher dispatcher;

    public RtsEngineImpl(Context context, ChannelListener listener, String logPath) {
        // The library is loaded here, before any native Netlib method can run.
        NativeLibLoader.loadLibrary(context, "rts_tunnel");
        this.listener = listener;
        this.dispatcher = new RtsNetEventDispatcher(this);
    }

    @Override
    public final boolean start(TunParams params) {
        // Both flags are reset for the new run, so a logout that finished in an earlier run is not
        // taken for this one.
        RtsNetEventDispatcher.logoutRequested = false;
        RtsNetEventDispatcher.logoutFinished = false;
        // When init fails, initialized stays false, so a later release disposes at once.
        if (dispatcher.netlib.init(dispatcher) != 0) {
            return false;
        }
        RtsNetEventDispatcher.initialized = true;
        // A 0 from login only means the request went through; whether the channel was joined
        // arrives later in onLogin.
        return dispatcher.netlib.login(params.uid, params.channelId, params.token, params.address, params.record) == 0;
    }

    @Override
    public final boolean send(byte[] data, int length, long uid) {
        return dispatcher.netlib.send(data, length, uid) == 0;
    }

    @Override
    public final void stop() {
        dispatcher.netlib.logout();
    }

    /**
     * The native user is disposed once its logout has finished: now, or by the logout callback.
     */
    @Override
    public final void release() {
        RtsNetEventDispatcher.logoutRequested = true;
        // While a logout is still under way, disposing is left to the logout callback.
        if (RtsNetEventDispatcher.logoutFinished || !RtsNetEventDispatcher.initialized) {
            dispatcher.uninit();
        }
        RtsNetEventDispatcher.initialized = false;
    }

    @Override
    public final void onUserJoin(user_info info) {
        listener.onUserJoin(info.uid);
    }

    @Override
    public final void onError(int errorCode) {
        listener.onConnectError(errorCode);
    }

    @Override
    public final void onDataReceived(byte[] data, int length, long remoteUid) {
        listener.onReceiveData(data, length, remoteUid);
    }

    @Override
    public final void onServerDisconnected() {
        listener.onDisconnectServer();
    }

    @Override
    public final void onLogin(auth_result result) {
        listener.onAuthResult(result.code, result.recordInfo);
    }

    @Override
    public final void onUserLeave(long uid, int reason) {
        listener.onUserLeave(uid, reason);
    }

    @Override
    public final void onConnected() {
        listener.onConnected();
    }
}
