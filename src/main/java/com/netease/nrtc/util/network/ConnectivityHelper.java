/*
 * Wraps the system ConnectivityManager. It reports whether a network is connected, along with its
 * type and subtype, and unregisters network callbacks on API 21 and later. It also turns a link's
 * addresses into NetworkAddress values.
 */
package com.netease.nrtc.util.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import com.netease.nrtc.util.SdkVersion;

public final class ConnectivityHelper {

    final ConnectivityManager connectivityManager;

    ConnectivityHelper(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 获取当前网络信息
     */
    final NetworkState getCurrentState() {

        // With no connectivity service, the state reads as disconnected with type and subtype -1.
        // toNetworkState returns the same value when there is no active network or it is not
        // connected.
        if (this.connectivityManager == null) {
            return new NetworkState(false, -1, -1);
        }
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        return toNetworkState(networkInfo);

    }

    /**
     * 获取网络信息
     */
    static NetworkState toNetworkState(NetworkInfo networkInfo) {

        if(networkInfo != null && networkInfo.isConnected()){
            return new NetworkState(true, networkInfo.getType(), networkInfo.getSubtype());

        }
        return new NetworkState(false, -1, -1);
    }

    public final boolean isCallbackSupported() {
        // Network callbacks need API 21 and a manager, so unregisterCallback does nothing when
        // this is false.
        return SdkVersion.isAtLeast(21)
                && this.connectivityManager != null;
    }

    /**
     * 反注册网络监听器
     */
    @SuppressLint("NewApi")
    public final void unregisterCallback(ConnectivityManager.NetworkCallback networkCallback) {
        if (this.isCallbackSupported()) {
            this.connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    /**
     * 将linkProperties中的link addresses转换为NetworkAddress数组
     */
    @SuppressLint("NewApi")
    static NetworkAddress[] toNetworkAddresses(LinkProperties linkProperties) {

        NetworkAddress[] addresses = new NetworkAddress[linkProperties.getLinkAddresses().size()];
        int index = 0;
        for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
            // Stores each link address's raw bytes, 4 for IPv4 and 16 for IPv6, in the order the
            // link lists them.
            addresses[index] = new NetworkAddress(linkAddress.getAddress().getAddress());
            index++;
        }
        return addresses;

    }

}
