/*
 * Broadcast receiver that forwards a screen-off broadcast to its listener and then unregisters
 * itself.
 */
package com.netease.nim.hotfix.core.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.nim.hotfix.log.HotfixLogger;

final class ScreenOffReceiver extends BroadcastReceiver {
    private ScreenOffListener listener;

    ScreenOffReceiver(ScreenOffMonitor monitor, ScreenOffListener screenOffListener) {
        this.listener = screenOffListener;
    }

    public final void onReceive(Context context, Intent intent) {
        // A null intent maps to an empty action, which matches nothing, so the listener is skipped
        // but the receiver still unregisters.
        String action = intent == null ? "" : intent.getAction();
        HotfixLogger.info("ScreenReceiver receive action=" + action);
        if ("android.intent.action.SCREEN_OFF".equals(action) && this.listener != null) {
            this.listener.onScreenOff();
        }
        // one-shot receiver
        context.unregisterReceiver(this);
    }
}
