/*
 * A mutable holder of proxy settings; every field is public and stays null or 0 until set.
 */
package com.netease.nrtc.sdk;

/**
 * Proxy for the media connection, set with NRtc.setNetworkProxy before joinChannel.
 */
public class NRtcNetworkProxy {
    public String scheme;
    public String host;
    public int port;
    public String userName;
    public String userPassword;
}
