package com.netease.nrtc.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Peer status sync: one side's sync commands, carried as they are, raise events on the other. */
public class StatsReporterTest {
    private static final long LOCAL = 1L;
    private static final long REMOTE = 2L;

    private final List<String> events = new ArrayList<>();
    private StatsReporter local;
    private StatsReporter remote;

    /** Carries commands to the peer's reporter and records the events it raises. */
    private class Peer implements StatsReporter.Listener {
        StatsReporter self;
        StatsReporter other;

        @Override
        public void sendCommand(String command, long uid) {
            assertEquals(REMOTE, uid);
            other.handleCommand(command, LOCAL);
        }

        @Override
        public void onMuteStatusChange(long uid, boolean muted) {
            events.add("mute " + uid + " " + muted);
        }

        @Override
        public void onCameraStatusChange(long uid, boolean stopped) {
            events.add("camera stopped " + uid + " " + stopped);
        }

        @Override
        public void onRtcModeChange(long uid, int type) {
            events.add("mode " + uid + " " + type);
        }

        @Override
        public void onRecordStatusChange(long uid, boolean started) {
            events.add("record " + uid + " " + started);
        }

        @Override
        public void onRequestKeyFrame(long uid) {
            events.add("keyframe " + uid);
        }
    }

    @Before
    public void setUp() {
        Peer a = new Peer();
        Peer b = new Peer();
        local = new StatsReporter(a);
        remote = new StatsReporter(b);
        a.other = remote;
        b.other = local;
    }

    private void sync(StatsReporter.SyncType type, boolean muted, boolean sending, int mode, boolean recording) {
        local.sync(type, new StatsReporter.Snapshot(muted, sending, mode, recording), Collections.singletonList(REMOTE));
    }

    @Test
    public void statusReachesThePeerOnceEachChange() {
        local.start();
        remote.start();
        sync(StatsReporter.SyncType.SYNC_ALL_STATUS, false, true, 2, false);
        assertEquals(Arrays.asList("mute 1 false", "camera stopped 1 false", "mode 1 2", "record 1 false"), events);

        events.clear();
        sync(StatsReporter.SyncType.SYNC_AUDIO_MUTE, false, true, 2, false);
        sync(StatsReporter.SyncType.SYNC_AUDIO_MUTE, true, true, 2, false);
        sync(StatsReporter.SyncType.SYNC_VIDEO_CAMERA, true, false, 2, false);
        sync(StatsReporter.SyncType.SYNC_MODE, true, false, 1, false);
        sync(StatsReporter.SyncType.SYNC_RECORD, true, false, 1, true);
        sync(StatsReporter.SyncType.REQ_VIDEO_KEY_FRAME, true, false, 1, true);
        sync(StatsReporter.SyncType.REQ_VIDEO_KEY_FRAME, true, false, 1, true);
        assertEquals(Arrays.asList("mute 1 true", "camera stopped 1 true", "mode 1 1", "record 1 true",
                "keyframe 1", "keyframe 1"), events);

        // A user who left and came back is told of everything again.
        events.clear();
        remote.removeUser(LOCAL);
        sync(StatsReporter.SyncType.SYNC_AUDIO_MUTE, true, false, 1, true);
        assertEquals(Collections.singletonList("mute 1 true"), events);
    }

    @Test
    public void nothingIsSentOrHandledWhenStopped() {
        sync(StatsReporter.SyncType.SYNC_ALL_STATUS, false, true, 2, false);
        local.start();
        sync(StatsReporter.SyncType.SYNC_ALL_STATUS, false, true, 2, false);
        remote.handleCommand("mute=1,bogus,mode=x", LOCAL);
        assertEquals(Collections.emptyList(), events);

        remote.start();
        remote.handleCommand("mute=1,bogus,mode=x", LOCAL);
        assertEquals(Collections.singletonList("mute 1 true"), events);
    }
}
