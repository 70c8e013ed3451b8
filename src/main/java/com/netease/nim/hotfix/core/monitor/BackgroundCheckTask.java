/*
 * Delayed check that marks a ForegroundTracker as backgrounded, reading and writing the tracker's
 * shared foreground and paused flags directly.
 */
package com.netease.nim.hotfix.core.monitor;

import com.netease.nim.hotfix.log.HotfixLogger;

final class BackgroundCheckTask implements Runnable {
    private ForegroundTracker owner;

    BackgroundCheckTask(ForegroundTracker tracker) {
        this.owner = tracker;
    }

    @Override
    public final void run() {
        // Both flags must still hold when this runs, so a resume between scheduling and running
        // keeps the app in the foreground.
        if (this.owner.foreground && this.owner.paused) {
            this.owner.foreground = false;
            HotfixLogger.debug("app in background");
            // registered listeners are walked but not notified
            for (Object listener : this.owner.listeners) {
            }
        }
    }
}
