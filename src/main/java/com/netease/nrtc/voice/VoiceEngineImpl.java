/*
 * Connects the Java side of the voice engine to native code. Recorded audio arrives from an
 * AudioRecorder in Sender, can pass through the AudioCallback filter, and goes into the native
 * engine in timestamped 10 ms frames. Encoded packets and speaker reports come back from native
 * code and are forwarded to the MediaEngine and the AudioCallback. Each native call here sits
 * between acquire(false) and release() on the shared VoiceEngineNative. It therefore runs only
 * while an engine created by an acquire(true) call is held, and the engine cannot be disposed
 * during the call. Device status events become numbered onMessage calls.
 */
package com.netease.nrtc.voice;

import android.content.Context;
import android.os.SystemClock;

import com.netease.nrtc.engine.EngineTiming;
import com.netease.nrtc.engine.MediaEngine;
import com.netease.nrtc.rec.RecEngineConsumer;
import com.netease.nrtc.sdk.common.NRtcAudioFrame;
import com.netease.nrtc.voice.device.AudioDeviceInfo;
import com.netease.nrtc.voice.device.AudioRecorder;
import com.netease.nrtc.voice.device.EngineStatusListener;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class VoiceEngineImpl implements RecEngineConsumer, VoiceEngineNative.Callback, EngineStatusListener {

    Context context;
    public VoiceEngineNative nativeEngine;
    public AudioDeviceInfo deviceInfo;
    public Sender sender = null;
    private MediaEngine dataCallback;
    /**
     * When set and an AudioCallback is present, each recorded buffer goes through processFrame
     * before it reaches the engine.
     */
    public AtomicBoolean frameFilterEnabled = new AtomicBoolean(false);
    AudioCallback audioCallback;

    public VoiceEngineImpl(Context context, MediaEngine dataCallback,AudioCallback audioCallback) {
        // Only the application context is stored. It must be set before the Sender is built,
        // because the recorder is constructed from it.
        this.context = context.getApplicationContext();
        this.nativeEngine = new VoiceEngineNative(this);
        this.deviceInfo = new AudioDeviceInfo(context);
        this.sender = new Sender();
        this.dataCallback = dataCallback;
        this.audioCallback = audioCallback;
    }

    public final boolean startReceiving(long sessionId) {
        boolean result = false;
        // Returns true only if an engine is held and the native call returns 0.
        if (this.nativeEngine.acquire(false)) {
            if (nativeEngine.startReceiving(nativeEngine.nativeHandle, sessionId) == 0) {
                result = true;
            }
        }
        // This runs even when acquire failed. VoiceEngineNative then resets the count from below
        // zero back to zero.
        this.nativeEngine.release();
        return result;
    }

    public final boolean stopReceiving(long sessionId) {
        boolean result = false;
        if (this.nativeEngine.acquire(false)) {
            if (nativeEngine.stopReceiving(nativeEngine.nativeHandle, sessionId) == 0) {
                result = true;
            }
        }
        this.nativeEngine.release();
        return result;
    }

    public final void createChannel(long sessionId) {
        if (this.nativeEngine.acquire(false)) {
            nativeEngine.createChannel(nativeEngine.nativeHandle, sessionId);
        }
        this.nativeEngine.release();
    }

    public final void deleteChannel(long sessionId) {
        if (this.nativeEngine.acquire(false)) {
            nativeEngine.deleteChannel(nativeEngine.nativeHandle, sessionId);
        }
        this.nativeEngine.release();
    }

    public final boolean stopPlayout(long sessionId) {
        boolean result = false;
        if (this.nativeEngine.acquire(false)) {
            // Unlike startReceiving, any non-negative native result counts as success.
            if (nativeEngine.stopPlayoutOnChannel(nativeEngine.nativeHandle, sessionId) >= 0) {
                result = true;
            }
        }
        this.nativeEngine.release();
        return result;
    }

    public final void setMute(boolean on) {
        if (this.nativeEngine.acquire(false)) {
            nativeEngine.setMute(nativeEngine.nativeHandle, on);
        }
        this.nativeEngine.release();
    }

    /**
     * Reached through VoiceEngineNative.sendPacket when native code emits an encoded packet. The
     * packet is dropped when no MediaEngine was given.
     */
    @Override
    public final void onSendPacket(byte[] data, int offset, int length) {
        if (this.dataCallback != null) {
            this.dataCallback.sendAudioPacket(data, offset, length);
        }
    }

    @Override
    public final void onSpeakerReport(int totalEnergy, long[] id, int[] volumes, int peakEnergy) {
        if (this.audioCallback != null) {
            this.audioCallback.onSpeakerReport(totalEnergy, id, volumes, peakEnergy);
        }
    }

    /**
     * Hands a recording engine handle to native code as its record transport. It is ignored when
     * no engine is held.
     */
    @Override
    public final void setRecEngine(long handle) {
        if (this.nativeEngine.acquire(false)) {
            nativeEngine.setRecTransport(nativeEngine.nativeHandle, handle);
        }
        this.nativeEngine.release();
    }

    /**
     * Status events map to onMessage codes: 1 opening, 2 warning, 3 info, 4 closed, 5 opened.
     */
    @Override
    public final void onWarning(String message) {
        if (this.audioCallback != null) {
            this.audioCallback.onMessage(2, message);
        }
    }

    @Override
    public final void onInfo(String message) {
        if (this.audioCallback != null) {
            this.audioCallback.onMessage(3, message);
        }
    }

    @Override
    public final void onOpening() {
        if (this.audioCallback != null) {
            this.audioCallback.onMessage(1, "opening");
        }
    }

    @Override
    public final void onClosed() {
        if (this.audioCallback != null) {
            this.audioCallback.onMessage(4, "closed");
        }
    }

    @Override
    public final void onOpened() {
        if (this.audioCallback != null) {
            this.audioCallback.onMessage(5, "opened");
        }
    }

    /**
     * Owns the AudioRecorder and turns each buffer it reports into 10 ms frames with timestamps
     * for the native engine.
     */
    public final class Sender implements AudioRecorder.Callback {
        public AudioRecorder recorder;
        private NRtcAudioFrame audioFrame;
        /**
         * Time of the next frame to send, in ms since EngineTiming.startElapsedRealtime. It stays
         * -1 until the first usable buffer arrives.
         */
        public AtomicInteger startTimeMs = new AtomicInteger(-1);
        /**
         * Buffers that arrive while this is false are ignored.
         */
        public AtomicBoolean running = new AtomicBoolean(false);
        /**
         * Milliseconds of capture credited since the last delivered buffer. Each callback adds 10,
         * including callbacks whose buffer was dropped.
         */
        private int elapsedMs = 0;

        public Sender() {
            this.audioFrame = new NRtcAudioFrame();
            this.recorder = new AudioRecorder(VoiceEngineImpl.this.context, this, VoiceEngineImpl.this);
        }

        public final void stop() {
            // Only the call that flips running from true to false stops the recorder, so repeated
            // stops do nothing.
            if (this.running.compareAndSet(true, false)) {
                this.recorder.stopRecording();
            }
        }

        // Splits the recorded data into 10 ms frames and feeds them to the engine,
        // dropping or skipping frames so the timestamps follow the elapsed time.
        @Override
        public final void onAudioData(byte[] audioData, int dataLen, int sampleRateInHz) {
            int currentSampleRateInHz;
            if (this.running.get()) {
                byte[] currentAudioData = audioData;
                int currentDataLen = dataLen;
                // The credit is added before any drop below, so a rejected or malformed buffer
                // still counts as 10 ms for the next delivered one.
                this.elapsedMs += 10;
                if (!VoiceEngineImpl.this.frameFilterEnabled.get() || VoiceEngineImpl.this.audioCallback == null) {
                    currentSampleRateInHz = sampleRateInHz;
                } else {
                    // One frame object is reused for every callback. The filter may replace its
                    // data, length and sample rate, and those are read back below.
                    this.audioFrame.audioFormat = 2;
                    this.audioFrame.channels = 1;
                    this.audioFrame.sampleRateInHz = sampleRateInHz;
                    this.audioFrame.data = audioData;
                    this.audioFrame.dataLen = dataLen;
                    // A non-zero result from processFrame drops this buffer.
                    if (VoiceEngineImpl.this.audioCallback.processFrame(this.audioFrame) != 0) {
                        return;
                    }
                    currentDataLen = this.audioFrame.dataLen;
                    currentAudioData = this.audioFrame.data;
                    currentSampleRateInHz = this.audioFrame.sampleRateInHz;
                }
                // Bytes in 10 ms of audio at two bytes per sample and one channel: at 16000 Hz,
                // 16000*2/100 = 320.
                int frameBytes = (currentSampleRateInHz << 1) / 100;
                // Buffers that are empty or not a whole number of 10 ms frames are skipped.
                if (currentDataLen != 0 && currentDataLen % frameBytes == 0) {
                    // The first usable buffer anchors the clock to the current elapsed real time
                    // and resets the credit to one frame.
                    if (this.startTimeMs.get() < 0) {
                        this.startTimeMs.set((int) (SystemClock.elapsedRealtime() - EngineTiming.startElapsedRealtime));
                        this.elapsedMs = 10;
                    }
                    int samplesRecorded10ms = currentDataLen / frameBytes;
                    int ms10Recorded = this.elapsedMs / 10;
                    int offset = 0;
                    // N frames are in the buffer and M = elapsedMs/10 frames of time are credited.
                    // If N exceeds M, only the first M frames are sent, because the loop starts at
                    // N-M but reads from data offset 0. For example, at 16000 Hz a 960-byte buffer
                    // with M=1 sends one 320-byte frame. Otherwise the clock jumps (M-N)*10 ms and
                    // all N frames are sent, so M=3 with N=1 adds 20 ms before the single frame.
                    if (samplesRecorded10ms > ms10Recorded) {
                        offset = samplesRecorded10ms - ms10Recorded;
                    } else {
                        this.startTimeMs.addAndGet((ms10Recorded - samplesRecorded10ms) * 10);
                    }
                    for (int i = offset; i < samplesRecorded10ms; i++) {
                        // Each frame takes the current time and advances it by 10 ms, even when no
                        // engine is held and the frame is not sent.
                        int frameTimeMs = this.startTimeMs.getAndAdd(10);
                        if (nativeEngine.acquire(false)) {
                            try {
                                nativeEngine.setRecordDelayMs(nativeEngine.nativeHandle, 10);
                                // The data offset counts (i - offset) frames from the start of the
                                // buffer.
                                nativeEngine.recordDataIsAvailable2(nativeEngine.nativeHandle, currentAudioData, frameBytes, (currentSampleRateInHz << 1) / 100 * (i - offset), 1, currentSampleRateInHz, frameTimeMs);
                            } finally {
                                nativeEngine.release();
                            }
                        }
                    }
                    // The credit restarts after each buffer is delivered.
                    this.elapsedMs = 0;
                }
            }
        }
    }
}
