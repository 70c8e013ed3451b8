/*
 * Drives NetworkMonitor through Robolectric by faking the active network on the shadow
 * ConnectivityManager, sending a CONNECTIVITY_ACTION broadcast and idling the main looper, so the
 * monitor's receiver runs and notifies listeners. The test checks that only changes are reported
 * and that nothing is reported once monitoring is off. It also checks that NetworkTypeUtils reads
 * the current type directly either way.
 */
package com.netease.nrtc.util.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Connection type changes reach the monitor's listeners while monitoring is active. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    /**
     * Per-test list that the listener fills on the main looper thread.
     */
    private final List<Integer> types = new ArrayList<>();

    @Test
    public void typeChangesReachListenersOnlyWhileActive() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is active before the monitor exists and is never reported: the first entry comes
        // from the LTE switch.
        setNetwork(cm, ConnectivityManager.TYPE_WIFI, 0);

        // Assigned directly so that the static addListener and setActive act on a monitor built
        // for this context.
        NetworkMonitor.instance = new NetworkMonitor(context);
        NetworkListener listener = new NetworkListener() {
            @Override
            public void onNetworkTypeChanged(int type) {
                types.add(type);
            }
        };
        NetworkMonitor.addListener(listener);
        NetworkMonitor.instance.setActive(true);

        setNetwork(cm, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        broadcast(context);
        // The second LTE broadcast adds nothing, which is why LTE appears only once in the
        // expected list.
        broadcast(context);
        setNetwork(cm, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        broadcast(context);
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcast(context);
        // LTE, then EDGE, then no active network come out as 30, 50 and 0.
        assertEquals(Arrays.asList(30, 50, 0), types);
        assertEquals(0, NetworkTypeUtils.getNetworkType(context));

        NetworkMonitor.instance.setActive(false);
        setNetwork(cm, ConnectivityManager.TYPE_ETHERNET, 0);
        broadcast(context);
        // Still three entries: the Ethernet switch went unreported while the monitor was inactive.
        assertEquals(3, types.size());
        assertEquals(10, NetworkTypeUtils.getNetworkType(context));
        // addListener is static, so the listener is removed to keep it from receiving events in
        // later tests.
        NetworkMonitor.removeListener(listener);
    }

    private static void setNetwork(ConnectivityManager cm, int type, int subtype) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private static void broadcast(Context context) {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // sendBroadcast only queues the delivery; idling runs the receiver before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
