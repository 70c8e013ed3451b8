/*
 * Binds the Java side to the native tunnel functions. RtsEngineImpl drives one instance through
 * RtsNetEventDispatcher and checks each int result against 0.
 */
package com.netease.nimlib.rts.internal.net;

/**
 * The data tunnel's native library (librts_tunnel.so, loaded by RtsEngineImpl). One instance is one
 * user: init, login to a channel, send to its other users, logout, dispose. Results come to the
 * net_callback given to init; the int natives return 0 on success.
 */
public final class Netlib {
    /**
     * The native user, set by init and cleared by dispose.
     */
    private int id;

    public native int init(net_callback callback);

    public native int login(String uid, long channelId, byte[] token, String address, boolean record);

    /**
     * To the user uid, or to every other user of the channel for 0.
     */
    public native int send(byte[] data, int length, long uid);

    public native int logout();

    public native boolean dispose();
}
