/*
 * Callback that ScreenOffReceiver calls at most once, on the first screen-off broadcast it
 * receives.
 */
package com.netease.nim.hotfix.core.monitor;

public interface ScreenOffListener {
    void onScreenOff();
}
