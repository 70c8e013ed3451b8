/*
 * Holds one process-wide audio setup: a lazily built singleton reads the audio service, fixes the
 * communication mode, picks a capture source by API level and then overrides it for listed device
 * models, and sets flags and both sample rates.
 */
package com.netease.nrtc.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

public class AudioHelper {

    private AudioManager audioManager;
    private int audioMode;
    private int streamType;
    private int audioFlags;
    private int audioSource;
    public int sampleRate;
    private int playSampleRate;

    /**
     * Volatile so a thread that sees a non-null instance without locking also sees its fields
     * fully set.
     */
    private static volatile AudioHelper instance;

    /**
     * Built from the application context, so the singleton keeps no Activity alive.
     */
    public static AudioHelper getInstance(Context context) {
        // The outer check skips locking once built; the inner check stops two threads that both
        // passed the outer one from each building an instance.
        if (instance == null) {
            synchronized (AudioHelper.class) {
                if (instance == null) {
                    instance = new AudioHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private AudioHelper(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        streamType = 1;
        audioMode = AudioManager.MODE_IN_COMMUNICATION;

        // audioMode was just set to MODE_IN_COMMUNICATION, so only the API level decides: 11 or
        // later picks VOICE_COMMUNICATION.
        if (android.os.Build.VERSION.SDK_INT >= 11 && audioMode == AudioManager.MODE_IN_COMMUNICATION) {
            audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        } else {
            audioSource = MediaRecorder.AudioSource.DEFAULT;
        }

        // Device overrides run after the default choice and take precedence over it. Later checks
        // take precedence over earlier ones.
        if (android.os.Build.MODEL.equalsIgnoreCase("HUAWEI Y321-C00")) {
            audioSource = MediaRecorder.AudioSource.DEFAULT;
        }

        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Hisense")) {
            if (android.os.Build.MODEL.equalsIgnoreCase("HS-E956Q")) {
                audioSource = MediaRecorder.AudioSource.DEFAULT;
            }
            if (android.os.Build.MODEL.equalsIgnoreCase("HS-EG958")) {
                audioSource = MediaRecorder.AudioSource.DEFAULT;
            }
        }
        if (android.os.Build.MANUFACTURER.compareToIgnoreCase("Motorola") == 0) {

            // Model names here, as at the MB860 flag check below, match case-sensitively, unlike
            // the checks above.
            if (android.os.Build.MODEL.equals("MB860") || android.os.Build.MODEL.equals("DROID BIONIC")) {
                audioSource = MediaRecorder.AudioSource.CAMCORDER;
            }

        }

        // These flags apply to MB860 regardless of manufacturer.
        audioFlags = 0;
        if (android.os.Build.MODEL.equals("MB860")) {
            audioFlags = 3;
        }

        // Capture and playback both start at 16000 Hz.
        sampleRate = 16000;
        playSampleRate = 16000;
    }
}
