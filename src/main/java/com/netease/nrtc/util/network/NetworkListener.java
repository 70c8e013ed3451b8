package com.netease.nrtc.util.network;

/**
 * Told by NetworkMonitor when the connection type changes. The type is a NetworkTypeUtils code.
 */
public interface NetworkListener {
    void onNetworkTypeChanged(int type);
}
