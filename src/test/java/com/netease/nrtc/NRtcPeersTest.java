/*
 * Runs two NRtc engines, users A and B, in one test process and puts them in a shared channel. The
 * tests check join and leave notices, media flowing each way with per-user traffic counts, remote
 * mute state, mode changes, and the peer-sync messages that carry mute and recording status. Each
 * engine reports to its own RtcEvents, and the tests wait on its lines with await. Every engine
 * created is kept in engines so tearDown can release it. call joins A first, then B, and returns
 * only after each side has seen the other join.
 */
package com.netease.nrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcParameters;
import com.netease.nrtc.sdk.NRtcSessionStats;
import com.netease.nrtc.sdk.NRtcVideoRender;
import com.netease.nrtc.sdk.common.statistics.VoiceStatRX;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Two users of one process in a 1:1 channel, through the media engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Cameras.class)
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

    /**
     * Each engine logs to a directory named by channel and uid, so the two users' logs stay apart.
     * A return of 0 only means the join was accepted, so the method also waits for the joined
     * event.
     */
    private NRtc join(RtcEvents events, String channel, long uid, int mode, NRtcParameters parameters) throws Exception {
        NRtc rtc = NRtc.create(app, new File(app.getFilesDir(), channel + uid).getPath(), events);
        engines.add(rtc);
        rtc.setParameters(parameters);
        assertEquals(0, rtc.joinChannel(APP_KEY, null, channel, uid, mode));
        events.await("joined");
        return rtc;
    }

    private void call(String channel, int mode) throws Exception {
        call(channel, mode, new NRtcParameters());
    }

    /** A joins, then B with these parameters. */
    private void call(String channel, int mode, NRtcParameters parametersB) throws Exception {
        a = join(eventsA, channel, A, mode, new NRtcParameters());
        b = join(eventsB, channel, B, mode, parametersB);
        eventsA.await("user joined " + B);
        eventsB.await("user joined " + A);
    }

    @Test
    public void remoteUserJoinsAndLeaves() throws Exception {
        call("peers", 1);
        // Both sides must be established before B leaves.
        eventsA.await("established");
        eventsB.await("established");
        assertEquals(0, b.leaveChannel());
        // A is told that B left, with reason 0; A gets no left line of its own because A is still
        // in the channel.
        eventsA.await("user left " + B + " 0");
        eventsB.await("left");
        assertFalse(eventsA.lines.contains("left"));
    }

    @Test
    public void mediaReachesThePeerAndEachCountsItsOwn() throws Exception {
        Cameras.add();
        NRtcParameters backCamera = new NRtcParameters();
        // B asks for the back camera, so B captures from id 0 while A keeps the default front
        // camera, id 1; the capture loop depends on this split.
        backCamera.setBoolean(NRtcParameters.KEY_VIDEO_DEFAULT_FRONT_CAMERA, false);
        call("media", 2, backCamera);
        eventsA.await("capturer started true");
        eventsB.await("capturer started true");
        // Each side attaches a render for the other user; the loop below then waits until each
        // side reports the other's first frame.
        a.setupVideoCanvas(B, new NRtcVideoRender(app), false, 0);
        b.setupVideoCanvas(A, new NRtcVideoRender(app), false, 0);
        // A's front camera and B's back one run at 20 fps until each user has the other's first frame
        int frames = 0;
        int frame = 0;
        // A twenty-second deadline; the assertion inside the loop fails the test once it has
        // passed.
        long end = System.currentTimeMillis() + 20000;
        while (!eventsB.lines.contains("first frame " + A) || !eventsA.lines.contains("first frame " + B)) {
            assertTrue("no remote frames", System.currentTimeMillis() < end);
            frame = Cameras.capture(1, 200); // both preview at one size
            // B's camera sends a darker grey, 50, so a snapshot of A near 200 shows that B holds
            // A's video and not its own.
            Cameras.capture(0, 50);
            frames++;
            // Runs the main looper's posted work, moving its clock 50 ms, before the next round of
            // frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(b.takeSnapshot(A));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        eventsB.await("snapshot " + A + " true");
        // The snapshot's grey level must be within 8 of the 200 that A's camera sent.
        assertEquals(200, RtcEvents.grey(eventsB.snapshotPath), 8);

        a.leaveChannel();
        b.leaveChannel();
        eventsA.await("left");
        eventsB.await("left");
        // frames counts loop rounds, which caps how many video frames each user could have sent.
        assertOwnMedia(eventsA.stats, frame, frames);
        assertOwnMedia(eventsB.stats, frame, frames);
        // B must have received more than one full frame's bytes, and its receive stats for A must
        // show audio output.
        assertTrue(eventsB.stats.trafficStat.RX > frame);
        assertTrue(((VoiceStatRX) eventsB.stats.voiceStatRX.get(A)).out > 0);
    }

    /**
     * TX holds the user's audio, 320 bytes a recorded frame, and at least one and at most `frames` of its video
     * packets (a 24-byte header and the frame), besides a few peer-sync bytes.
     */
    private static void assertOwnMedia(NRtcSessionStats stats, int frame, int frames) {
        // With 50 recorded audio frames (16000 bytes) and 460800-byte video frames over 10 rounds,
        // TX must be at least 16000 + 460824 = 476824 and below 16000 + 10 × 460824 + 1000 =
        // 4625240.
        long audio = 320L * stats.voiceStatTX.record;
        long tx = stats.trafficStat.TX;
        assertTrue(tx + " for audio " + audio, tx >= audio + 24 + frame && tx < audio + frames * (24L + frame) + 1000);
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
        // Mode 3 returns -3, unlike modes 1 and 2.
        assertEquals(-3, a.setChannelMode(3));
    }

    @Test
    public void peerSyncCarriesMuteAndRecordStatus() throws Exception {
        call("sync", 2);
        // B first hears A's initial video status, unmuted, before A changes anything.
        eventsB.await("video muted " + A + " false");
        // Muting one's own uid changes what A sends, and the peer sync tells B.
        assertEquals(0, a.muteAudioStream(A, true));
        eventsB.await("audio muted " + A + " true");
        // a status sent again is no change: the peer hears of it once
        assertEquals(0, a.muteAudioStream(A, true));
        assertEquals(0, a.muteVideoStream(A, true));
        eventsB.await("video muted " + A + " true");
        // The count is taken after the video mute has arrived, so a resend of the repeated audio
        // mute would already be visible.
        assertEquals(1, Collections.frequency(eventsB.lines, "audio muted " + A + " true"));
        assertTrue(a.startLocalRecording());
        eventsB.await("recording " + A + " true");
        // Clearing the lines means the false status awaited below must come from
        // stopLocalRecording and not from an earlier sync.
        eventsB.lines.clear();
        a.stopLocalRecording();
        eventsB.await("recording " + A + " false");
        // A's own mute must not come back to A as if B had muted.
        assertFalse(eventsA.lines.contains("audio muted " + B + " true"));
    }
}
