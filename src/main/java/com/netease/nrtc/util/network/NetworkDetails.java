package com.netease.nrtc.util.network;

import java.util.Arrays;

/**
 * A network that became available: interface name, connection type code, handle and addresses.
 */
public final class NetworkDetails {
    final String name;
    final int type;
    final long handle;
    final NetworkAddress[] addresses;

    NetworkDetails(String name, int type, long handle, NetworkAddress[] addresses) {
        this.name = name;
        this.type = type;
        this.handle = handle;
        this.addresses = addresses;
    }

    @Override
    public String toString() {
        return "[" + name + ", type " + type + ", handle " + handle + ", " + Arrays.toString(addresses) + "]";
    }
}
