/*
 * Receives a data tunnel's connection, join, membership and data events; RtsEngineImpl forwards
 * its native callbacks here.
 */
package com.netease.nimlib.rts.internal;

/**
 * Events of a data tunnel engine, on the main thread.
 */
public interface ChannelListener {
    void onConnected();

    void onConnectError(int code);

    void onAuthResult(int code, String recordInfo);

    void onUserJoin(long uid);

    void onUserLeave(long uid, int event);

    void onDisconnectServer();

    void onReceiveData(byte[] data, int length, long uid);
}
