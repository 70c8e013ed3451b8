package com.netease.nrtc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Output routing: the speaker switch picks the device, and each change reaches the observer. */
@RunWith(RobolectricTestRunner.class)
public class AudioDeviceManagerTest {
    private int changes = 0;

    @Test
    public void speakerSwitchRoutesAndReportsEachChange() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceManager manager = new AudioDeviceManager(context, new AudioDeviceManager.AudioDeviceObserver() {
            @Override
            public void onAudioDeviceChanged() {
                changes++;
            }
        });

        manager.setDefaultSpeaker(true);
        assertEquals(AudioDeviceManager.AudioDevice.SPEAKER_PHONE, manager.currentDevice);
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(1, changes);

        manager.setDefaultSpeaker(true);
        assertEquals(1, changes);

        manager.setDefaultSpeaker(false);
        assertEquals(AudioDeviceManager.AudioDevice.EARPIECE, manager.currentDevice);
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(2, changes);

        // A re-evaluation that lands after close() still routes without the proximity tracker.
        manager.started = true;
        manager.close();
        manager.setDefaultSpeaker(true);
        assertEquals(3, changes);
    }
}
