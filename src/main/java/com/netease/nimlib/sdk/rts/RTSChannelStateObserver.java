/*
 * A listener for a real-time session's tunnels; every callback names the tunnel type, so one
 * observer can follow the audio, TCP and UDP tunnels at once.
 */
package com.netease.nimlib.sdk.rts;

import com.netease.nimlib.sdk.rts.constant.RTSTunType;

/**
 * The state of a session's tunnels, each event tagged with its tunnel type.
 */
public interface RTSChannelStateObserver {
    void onConnectResult(RTSTunType tunType, long channelId, int code);

    void onRecordInfo(RTSTunType tunType, String recordInfo);

    void onChannelEstablished(RTSTunType tunType);

    void onDisconnectServer(RTSTunType tunType);

    void onNetworkStatusChange(RTSTunType tunType, int quality);

    void onError(RTSTunType tunType, int code);
}
