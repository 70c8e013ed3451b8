/*
 * Owns one AudioRecord on the voice communication source and a reader thread that pulls 10 ms
 * chunks and passes each to the callback. enableNs, enableAgc and enableAec only record a choice.
 * start reads those choices when it creates the effects on the record's audio session, so they
 * must be called first. start and stopRecording are serialized by the object lock, while the
 * thread watches the volatile running flag. The listener hears opening, opened, warning, info and
 * closed.
 */
package com.netease.nrtc.voice.device;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import com.netease.nrtc.trace.OrcTrace;

/**
 * Records 16 kHz mono 16-bit audio from the microphone on its own thread and hands it on in
 * 10 ms buffers. The platform noise suppressor, gain control and echo canceller are attached when
 * asked for, available, and not left to the SDK's own implementation (DeviceOptions).
 */
public final class AudioRecorder {
    private static final String TAG = "AudioRecorder_J";
    private static final int SAMPLE_RATE = 16000;
    /**
     * 16000 samples/s * 2 bytes / 100 = 320 bytes, the size of every read.
     */
    private static final int BYTES_PER_10MS = SAMPLE_RATE * 2 / 100;

    public interface Callback {
        void onAudioData(byte[] data, int length, int sampleRateInHz);
    }

    private final Callback callback;
    private final EngineStatusListener listener;
    private boolean ns;
    private boolean agc;
    private boolean aec;
    private AudioRecord audioRecord;
    /**
     * Empty rather than null, so releaseRecord can loop over it before the first start.
     */
    private AudioEffect[] effects = new AudioEffect[0];
    private Thread thread;
    /**
     * Volatile because the reader thread polls it without the lock; clearing it is how
     * stopRecording ends the loop.
     */
    private volatile boolean running;

    public AudioRecorder(Context context, Callback callback, EngineStatusListener listener) {
        this.callback = callback;
        this.listener = listener;
    }

    /**
     * Returns whether the platform noise suppressor will be used; set before start().
     */
    public boolean enableNs(boolean enable) {
        // Example: enable true with softwareNs true gives false, so the platform suppressor stays
        // off even on a device that has one.
        ns = enable && !DeviceOptions.softwareNs && NoiseSuppressor.isAvailable();
        return ns;
    }

    public boolean enableAgc(boolean enable) {
        agc = enable && !DeviceOptions.softwareAgc && AutomaticGainControl.isAvailable();
        return agc;
    }

    public boolean enableAec(boolean enable) {
        aec = enable && !DeviceOptions.softwareAec && AcousticEchoCanceler.isAvailable();
        return aec;
    }

    /**
     * Opens the microphone and starts the recording thread. Reports opening, then opened or a
     * warning when the microphone cannot be opened.
     */
    public synchronized boolean start() {
        // A second start while running keeps the existing record and reports success with no
        // listener events.
        if (running) {
            return true;
        }
        listener.onOpening();
        try {
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The record buffer is at least four 10 ms chunks (1280 bytes), or the device minimum
            // if that is larger.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, BYTES_PER_10MS * 4));
            // A record that failed to initialize is turned into an exception, so the catch below
            // frees it and reports the warning.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            int session = audioRecord.getAudioSessionId();
            // Slots stay in NS, AGC, AEC order with null for an effect not chosen; the loop and
            // releaseRecord skip the nulls.
            effects = new AudioEffect[]{
                    ns ? NoiseSuppressor.create(session) : null,
                    agc ? AutomaticGainControl.create(session) : null,
                    aec ? AcousticEchoCanceler.create(session) : null};
            for (AudioEffect effect : effects) {
                if (effect != null) {
                    effect.setEnabled(true);
                }
            }
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("AudioRecord not recording");
            }
        } catch (Exception e) {
            // Any failure frees what was created and returns false with running still false, so
            // start can be tried again.
            OrcTrace.logError(TAG, "open failed: " + e);
            releaseRecord();
            listener.onWarning("open failed: " + e.getMessage());
            return false;
        }
        // running is set only once the record is recording, so stopRecording never acts on a
        // record that failed to start.
        running = true;
        // The thread captures the record in a local, so it never sees the field that releaseRecord
        // sets to null.
        final AudioRecord record = audioRecord;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[BYTES_PER_10MS];
                while (running) {
                    // A negative result is an error code; it ends the thread but leaves the record
                    // open until stopRecording releases it.
                    int read = record.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        listener.onInfo("read error " + read);
                        break;
                    }
                    // running is checked again because stopRecording may clear it while read
                    // waits, so a chunk read during a stop is dropped.
                    if (read > 0 && running) {
                        // The same buffer is reused for every chunk, so the callback must copy any
                        // bytes it keeps before returning.
                        callback.onAudioData(buffer, read, SAMPLE_RATE);
                    }
                }
            }
        }, "nrtc_audio_record");
        thread.start();
        listener.onOpened();
        return true;
    }

    /**
     * Stops the thread and releases the microphone; reports closed if it was open.
     */
    public void stopRecording() {
        Thread t;
        // The flag and the thread are taken under the lock; stopping and joining happen outside
        // it, so the lock is not held while waiting for the thread.
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            t = thread;
            thread = null;
        }
        // Stopping the record before the join lets a read that is waiting for data return.
        audioRecord.stop();
        try {
            // Waits at most one second, and the record is released whether or not the thread has
            // ended.
            t.join(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and goes on, so an interrupted stop still frees the
            // microphone.
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            releaseRecord();
        }
        listener.onClosed();
    }

    /**
     * Called with the lock held, from a failed start and from stopRecording. The effects are
     * released before the record they were created on.
     */
    private void releaseRecord() {
        for (AudioEffect effect : effects) {
            if (effect != null) {
                effect.release();
            }
        }
        effects = new AudioEffect[0];
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
