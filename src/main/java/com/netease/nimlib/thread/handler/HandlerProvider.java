/*
 * Hands out the single provider, whose newHandler starts a fresh HandlerThread on each call and
 * binds a Handler to its looper.
 */
package com.netease.nimlib.thread.handler;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Makes handlers that run on threads of their own.
 */
public final class HandlerProvider {
    private static final HandlerProvider INSTANCE = new HandlerProvider();

    public static HandlerProvider getInstance() {
        return INSTANCE;
    }

    /**
     * A handler on a new thread with the given name.
     */
    public Handler newHandler(String name) {
        // Each call starts a new thread, which keeps running until its looper is quit.
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }
}
