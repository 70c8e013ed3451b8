/*
 * Mutable session options whose two flags both start false; each setter returns this so calls can
 * be chained, as in new RTSOptions().setRecordAudioTun(true).setRecordTCPTun(false).
 */
package com.netease.nimlib.sdk.rts.model;

/**
 * Options of a session: whether the server records the audio and the TCP tunnel.
 */
public class RTSOptions {
    private boolean recordAudioTun;
    private boolean recordTCPTun;

    public RTSOptions setRecordAudioTun(boolean record) {
        this.recordAudioTun = record;
        return this;
    }

    public RTSOptions setRecordTCPTun(boolean record) {
        this.recordTCPTun = record;
        return this;
    }

    public boolean isRecordAudioTun() {
        return recordAudioTun;
    }

    public boolean isRecordTCPTun() {
        return recordTCPTun;
    }
}
