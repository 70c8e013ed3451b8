/*
 * Reads the device's preferred output sample rate and frames per buffer, and whether it reports
 * low-latency audio.
 */
package com.netease.nrtc.voice.device;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public final class AudioDeviceInfo {
    public int sampleRate;
    public int framesPerBuffer;
    public boolean lowLatency;

    public AudioDeviceInfo(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The defaults of 44100 Hz and 256 frames stay below API 17 or when AudioManager reports
        // no value. A non-numeric value makes parseInt throw.
        this.sampleRate = 44100;
        this.framesPerBuffer = 256;
        if (Build.VERSION.SDK_INT >= 17) {
            String sampleRateStr = am.getProperty("android.media.property.OUTPUT_SAMPLE_RATE");
            if (sampleRateStr != null) {
                this.sampleRate = Integer.parseInt(sampleRateStr);
            }
            String framesStr = am.getProperty("android.media.property.OUTPUT_FRAMES_PER_BUFFER");
            if (framesStr != null) {
                this.framesPerBuffer = Integer.parseInt(framesStr);
            }
        }
        this.lowLatency = context.getPackageManager().hasSystemFeature("android.hardware.audio.low_latency");
    }
}
