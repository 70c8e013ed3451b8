/*
 * Holds a native voice engine handle and shares it through a reference count guarded by a lock. On
 * the first reference, acquire(true) creates the engine, while acquire(false) succeeds only while
 * an engine is already held. The release that brings the count to zero disposes the engine and
 * zeroes the handle. VoiceEngineImpl makes each of its native calls between acquire(false) and
 * release(), passing nativeHandle as the id. Tracing is retained when an engine is created and
 * released on disposal or on a failed create. Packets and speaker reports raised by native code go
 * to the Callback, or are dropped if it is null.
 */
package com.netease.nrtc.voice;

import com.netease.nrtc.annotation.CalledByNative;
import com.netease.nrtc.trace.OrcTrace;

import java.util.concurrent.locks.ReentrantLock;

public class VoiceEngineNative {
    private Callback callback;
    /**
     * Number of current holders; 0 means no engine.
     */
    private int refCount = 0;
    /**
     * Zero when no engine exists. It is set by create() and cleared on dispose.
     */
    public long nativeHandle;
    private ReentrantLock lock = new ReentrantLock();

    // Drops one reference; the native engine is disposed when the last one goes.
    public final void release() {
        try {
            lock.lock();
            refCount--;
            if (refCount == 0) {
                OrcTrace.logInfo("VoiceEngineNative_J","dispose voe");
                long start = System.currentTimeMillis();
                dispose(nativeHandle);
                // Pairs with the OrcTrace.retain() made when the engine was created.
                OrcTrace.release();
                nativeHandle = 0;
                long cost = System.currentTimeMillis() - start;
                OrcTrace.logInfo("VoiceEngineNative_J", "dispose voe done (" + cost + ")");
            } else if (refCount < 0) {
                refCount = 0;
            }
        } finally {
            lock.unlock();
        }
    }

    // Adds one reference. The native engine is only created for the first reference
    // when initEngine is set; returns whether a usable engine is held.
    public final boolean acquire(boolean initEngine) {
        try {
            lock.lock();
            refCount++;
            // For the first holder, only acquire(true) may create an engine.
            if (refCount == 1) {
                if (initEngine) {
                    OrcTrace.logInfo("VoiceEngineNative_J","create voe start");
                    OrcTrace.retain();
                    nativeHandle = create();
                    if (nativeHandle != 0L) {
                        OrcTrace.logInfo("VoiceEngineNative_J","create voe done");
                        return true;
                    } else {
                        OrcTrace.logInfo("VoiceEngineNative_J","create voe error");
                        OrcTrace.release();
                    }
                }
                // No engine was created, either because creation was not requested or because
                // create() returned 0. The reference is undone and false is returned.
                refCount--;
            } else {
                // An earlier holder exists, so the engine it holds is shared.
                if (refCount > 1) {
                    return true;
                }
                return false;
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    VoiceEngineNative(Callback callback) {
        this.callback = callback;
    }

    private native long create();

    public native int init(long id, boolean enableAec, boolean enableAgc, boolean enableNs, boolean report, int frameSizeMs, int sampleRate);

    private native void dispose(long id);

    /**
     * Called from native code with each encoded packet to send.
     */
    @CalledByNative
    private void sendPacket(byte[] data, int offset, int length) {
        if (callback != null)
            callback.onSendPacket(data, offset, length);
    }

    public native boolean receivePacket(long id, long sessionId, byte[] data, int offset, int length, long timestamp);

    native int recordDataIsAvailable2(long id, byte[] data, int frameSize, int offset, int audioChannel, int samplingRateHz, int timestampMs);

    native void setRecordDelayMs(long id, int delay);

    native void createChannel(long id, long sessionId);

    native void deleteChannel(long id, long sessionId);

    native int startReceiving(long id, long sessionId);

    native int stopReceiving(long id, long sessionId);

    public native boolean playing(long id, long sessionId);

    public native int stopSend(long nativeHandle);

    public native int startSend(long nativeHandle);

    native int stopPlayoutOnChannel(long id, long sessionId);

    public native int startPlayoutOnChannel(long id, long sessionId);

    public native int startPlayout(long id);

    public native int stopPlayout(long id);

    native void setMute(long id, boolean on);

    public native boolean isMute(long id);

    public native void setAecmMode(long id, int mode);

    public native void setSendCodecRate(long id, long rate);

    public native void setSendCodec(long id, short payloadType, long sampleRate, short packetSize, short channels, long bitrate);

    public native void setEngineManualMode(long id, short payloadType, long sampleRate);

    public native int adjustPacketSize(long id, boolean up);

    public native boolean getReceiveChannelStatistics(long id, long sessionId, int[] state);

    public native boolean getSendChannelStatistics(long id, int[] state);

    native void setRecTransport(long id, long recEngine);

    public native void enableBuiltInAec(long id, boolean enable);

    public native void enableBuiltInAgc(long id, boolean enable);

    public native void enableBuiltInNs(long id, boolean enable);

    public native void enableReportSpeaker(long handle, boolean enable);

    public native boolean isReportSpeaker(long handle);

    /**
     * Called from native code with per-speaker energies, which are passed on unchanged.
     */
    @CalledByNative
    private void onReportSpeaker(int totalEnergy, long[] id, int[] volumes, int peakEnergy) {
        if (callback != null)
            callback.onSpeakerReport(totalEnergy, id, volumes, peakEnergy);
    }

    /**
     * Implemented by VoiceEngineImpl to receive these native events.
     */
    interface Callback {

        void onSendPacket(byte[] data, int offset, int length);

        void onSpeakerReport(int totalEnergy, long[] id, int[] volumes, int peakEnergy);
    }
}
