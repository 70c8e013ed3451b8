package com.netease.nrtc.util.network;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A raw IP address: 4 bytes for IPv4, 16 for IPv6.
 */
final class NetworkAddress {
    final byte[] address;

    NetworkAddress(byte[] address) {
        this.address = address;
    }

    @Override
    public String toString() {
        try {
            return InetAddress.getByAddress(address).getHostAddress();
        } catch (UnknownHostException e) {
            return "?";
        }
    }
}
