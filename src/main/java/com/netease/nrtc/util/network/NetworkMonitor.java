/*
 * Tracks network changes through one NetworkObserver, which setActive creates and tears down, and
 * passes connection-type changes to a set of registered listeners. The static add and remove
 * methods act on the shared instance field, so it must be assigned before they are called. Connect
 * and disconnect events are only logged.
 */
package com.netease.nrtc.util.network;

import android.content.Context;

import com.netease.nrtc.trace.OrcTrace;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 网络监测类
 */
public final class NetworkMonitor {

    public static NetworkMonitor instance; /*单例类*/

    /**
     * 监听器集合
     */
    final Set<NetworkListener> listeners;
    private final Context context;

    private NetworkObserver observer;
    /**
     * Last type reported by the observer; 0 until the first change arrives.
     */
    int networkType = 0;

    public NetworkMonitor(Context context) {
        // Prefers the application context so the long-lived monitor does not hold a shorter-lived
        // one, and falls back to the given context when that is null.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.listeners = new HashSet<>();
    }

    /**
     * 添加一个网络监听器
     *
     * @param networkListener 网络监听器
     */
    public static void addListener(NetworkListener networkListener) {
        instance.listeners.add(networkListener);
    }

    /**
     * 移除一个网络监听器
     *
     * @param networkListener 网络监听器
     */
    public static void removeListener(NetworkListener networkListener) {
        instance.listeners.remove(networkListener);
    }


    /**
     * 启用/停用网络监测
     */
    public final void setActive(boolean enabled) {

        if (enabled) {
            // Enabling twice keeps the existing observer, so no second observer is created.
            if (observer == null) {
                observer = new NetworkObserver(new NetworkObserver.NetworkObserverListener() {
                    @Override
                    public final void onConnectionTypeChanged(int type) {
                        // Stored before the listeners run, so a listener that reads networkType
                        // sees the new value.
                        networkType = type;
                        Iterator<NetworkListener> iterator = listeners.iterator();
                        while (iterator.hasNext()) {
                            NetworkListener networkListener = iterator.next();
                            networkListener.onNetworkTypeChanged(type);
                        }
                    }
                    @Override
                    public final void onNetworkConnect(NetworkDetails details) {
                        OrcTrace.logInfo("NetworkMonitor_J", "onNetworkConnect: " + details.toString());
                    }
                    @Override
                    public final void onNetworkDisconnect(long networkId) {
                        OrcTrace.logInfo("NetworkMonitor_J", "onNetworkDisconnect: " + networkId);
                    }
                }, context);
            }
        } else if (observer != null) {
            NetworkObserver currentObserver = observer;
            // Undoes each registration the observer holds: both network callbacks, then its
            // broadcast receiver, with isRegistered cleared first. Nulling observer afterwards
            // lets the next enable build a new one.
            if (currentObserver.networkCallback != null) {
                currentObserver.connectivityHelper.unregisterCallback(currentObserver.networkCallback);
            }
            if (currentObserver.allNetworkCallback != null) {
                currentObserver.connectivityHelper.unregisterCallback(currentObserver.allNetworkCallback);
            }
            if (currentObserver.isRegistered) {
                currentObserver.isRegistered = false;
                currentObserver.context.unregisterReceiver(currentObserver);
            }
            observer = null;
        }

    }

}
