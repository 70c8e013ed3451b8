/*
 * Registers a one-shot broadcast receiver for the screen-off action in its constructor and
 * forwards that event to a ScreenOffListener.
 */
package com.netease.nim.hotfix.core.lifecycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.netease.nim.hotfix.logging.HotfixLogger;

public class ScreenOffReceiver {
    public ScreenOffReceiver(Context context, final ScreenOffListener listener) {
        final IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // A null intent gives an empty action, which matches nothing, so the receiver only
                // unregisters itself.
                String action = intent == null ? "" : intent.getAction();
                HotfixLogger.info("ScreenReceiver receive action=" + action);
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    if (listener != null) {
                        listener.onScreenOff();
                    }
                }
                // The receiver unregisters after its first broadcast, so each instance reports at
                // most one screen-off; listening again needs a new ScreenOffReceiver.
                context.unregisterReceiver(this);
            }
        }, screenFilter);
    }

    public interface ScreenOffListener {
        void onScreenOff();
    }
}
