package com.netease.nrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.netease.nrtc.sdk.NRtc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Two users of one process in a 1:1 channel, through the media engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NRtcPeersTest {
    private static final String APP_KEY = "app-key-0001";
    private static final long A = 21;
    private static final long B = 22;

    private final Application app = RuntimeEnvironment.getApplication();
    private final RtcEvents eventsA = new RtcEvents();
    private final RtcEvents eventsB = new RtcEvents();
    private final List<NRtc> engines = new ArrayList<>();
    private NRtc a;
    private NRtc b;

    @Before
    public void setUp() throws Exception {
        RtcEvents.prepare(app);
    }

    @After
    public void tearDown() {
        RtcEvents.release(engines);
    }

    private NRtc join(RtcEvents events, String channel, long uid, int mode) throws Exception {
        NRtc rtc = NRtc.create(app, new File(app.getFilesDir(), channel + uid).getPath(), events);
        engines.add(rtc);
        assertEquals(0, rtc.joinChannel(APP_KEY, null, channel, uid, mode));
        events.await("joined");
        return rtc;
    }

    private void call(String channel, int mode) throws Exception {
        a = join(eventsA, channel, A, mode);
        b = join(eventsB, channel, B, mode);
        eventsA.await("user joined " + B);
        eventsB.await("user joined " + A);
    }

    @Test
    public void remoteUserJoinsAndLeaves() throws Exception {
        call("peers", 1);
        eventsA.await("established");
        eventsB.await("established");
        assertEquals(0, b.leaveChannel());
        eventsA.await("user left " + B + " 0");
        eventsB.await("left");
        assertFalse(eventsA.lines.contains("left"));
    }

    @Test
    public void muteRemoteAudioAndVideo() throws Exception {
        call("mute-remote", 2);
        assertEquals(0, a.muteAudioStream(B, true));
        assertTrue(a.audioStreamMuted(B));
        assertEquals(0, a.muteVideoStream(B, true));
        assertTrue(a.videoStreamMuted(B));
        assertFalse(b.audioStreamMuted(A));
        assertEquals(0, a.muteAudioStream(B, false));
        assertFalse(a.audioStreamMuted(B));
        assertEquals(0, a.muteVideoStream(B, false));
        assertFalse(a.videoStreamMuted(B));
    }

    @Test
    public void modeSwitchReachesThePeer() throws Exception {
        call("mode", 1);
        assertEquals(1, a.getChannelMode());
        assertEquals(0, a.setChannelMode(2));
        assertEquals(2, a.getChannelMode());
        eventsB.await("mode " + A + " 2");
        assertEquals(0, a.setChannelMode(1));
        eventsB.await("mode " + A + " 1");
        assertEquals(-3, a.setChannelMode(3));
    }

    @Test
    public void peerSyncCarriesMuteAndRecordStatus() throws Exception {
        call("sync", 2);
        eventsB.await("video muted " + A + " false");
        assertEquals(0, a.muteAudioStream(A, true));
        eventsB.await("audio muted " + A + " true");
        // a status sent again is no change: the peer hears of it once
        assertEquals(0, a.muteAudioStream(A, true));
        assertEquals(0, a.muteVideoStream(A, true));
        eventsB.await("video muted " + A + " true");
        assertEquals(1, Collections.frequency(eventsB.lines, "audio muted " + A + " true"));
        assertTrue(a.startLocalRecording());
        eventsB.await("recording " + A + " true");
        a.stopLocalRecording();
        eventsB.await("recording " + A + " false");
        assertFalse(eventsA.lines.contains("audio muted " + B + " true"));
    }
}
