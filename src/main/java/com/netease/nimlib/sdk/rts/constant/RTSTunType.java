/*
 * AUDIO is the audio channel, and TCP and UDP name the data tunnels by their transport.
 */
package com.netease.nimlib.sdk.rts.constant;

/**
 * The kinds of tunnel a session can open: an audio channel and data tunnels.
 */
public enum RTSTunType {
    AUDIO,
    TCP,
    UDP
}
