package com.netease.nrtc.engine;

/**
 * Engine start time, shared by the media senders to stamp their data relative to it.
 */
public final class EngineTiming {
    /**
     * SystemClock.elapsedRealtime() in ms when the last engine was created.
     */
    public static volatile long startElapsedRealtime;
}
