package com.netease.nrtc.util.network;

/**
 * Whether a network is connected, with its ConnectivityManager type and subtype (-1 when none).
 */
final class NetworkState {
    final boolean connected;
    final int type;
    final int subtype;

    NetworkState(boolean connected, int type, int subtype) {
        this.connected = connected;
        this.type = type;
        this.subtype = subtype;
    }
}
