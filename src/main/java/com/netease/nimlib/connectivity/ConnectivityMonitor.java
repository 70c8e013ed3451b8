/*
 * Shares one connectivity broadcast receiver among any number of listeners. The first register
 * creates the receiver and samples the current state, and the last unregister removes it.
 * Broadcasts are reduced to real changes of the connected flag before listeners hear of them. The
 * listeners, receiver and connected fields are guarded by the class lock.
 */
package com.netease.nimlib.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the device's network comes and goes.
 */
public final class ConnectivityMonitor {
    public interface Listener {
        void onConnected();

        void onDisconnected();
    }

    private static final List<Listener> listeners = new ArrayList<>();
    private static BroadcastReceiver receiver;
    private static boolean connected;

    private ConnectivityMonitor() {
    }

    public static synchronized void register(Listener listener) {
        // A listener added twice is kept once, so it is called once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (receiver == null) {
            final Context context = NimClient.getContext();
            // Sampling here means any later broadcast that repeats the current state is dropped as
            // no change.
            connected = NetworkUtils.isNetworkConnected(context);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    onChanged(NetworkUtils.isNetworkConnected(context));
                }
            };
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static synchronized void unregister(Listener listener) {
        listeners.remove(listener);
        // A register after this creates a new receiver and takes a fresh sample of the network.
        if (listeners.isEmpty() && receiver != null) {
            NimClient.getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private static void onChanged(boolean now) {
        List<Listener> copy;
        synchronized (ConnectivityMonitor.class) {
            if (now == connected) {
                return;
            }
            connected = now;
            // Listeners are called on a copy outside the lock, so a callback may register or
            // unregister without a ConcurrentModificationException.
            copy = new ArrayList<>(listeners);
        }
        for (Listener listener : copy) {
            if (now) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }
    }
}
