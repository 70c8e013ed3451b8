/*
 * One callback receives the native recording engine's handle, or 0 to detach it.
 */
package com.netease.nrtc.rec;

/**
 * A media engine that feeds the local recording. RecordEngine hands it the native recording
 * engine's handle on start and 0 on shutdown.
 */
public interface RecEngineConsumer {
    void setRecEngine(long handle);
}
