package com.netease.nrtc.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

/**
 * Connection type codes: 0 none or unknown, 10 ethernet, 20 Wi-Fi, 30 4G (and newer), 40 3G,
 * 50 2G, 60 cellular of unknown generation. The bitrate levels use the same codes.
 */
public final class NetworkTypeUtils {

    public static int getNetworkType(Context context) {
        return toConnectionType(new ConnectivityHelper(context).getCurrentState());
    }

    static int toConnectionType(NetworkState state) {
        if (!state.connected) {
            return 0;
        }
        switch (state.type) {
            case ConnectivityManager.TYPE_ETHERNET:
                return 10;
            case ConnectivityManager.TYPE_WIFI:
                return 20;
            case ConnectivityManager.TYPE_WIMAX:
                return 30;
            case ConnectivityManager.TYPE_MOBILE:
                break;
            default:
                return 0;
        }
        switch (state.subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 50;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 40;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 30;
            default:
                return 60;
        }
    }
}
