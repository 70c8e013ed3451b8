/*
 * Drives one NRtc engine per test through its public API. Where needed, it reaches RtcEngineImpl
 * callbacks by casting NRtcImpl's engine field. The tests check return codes, listener events,
 * statistics, written files and audio routing. An engine is made with create so that tearDown
 * releases it. It then joins either a 1:1 channel directly or a multi-user one through joinMulti,
 * and the test waits with events.await for the event line it needs. Several tests first set
 * permissions, system features, network state, storage size or cameras through Robolectric
 * shadows, so the engine reacts to them.
 */
package com.netease.nrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.netease.nrtc.engine.RtcEngineImpl;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.net.user_info;
import com.netease.nrtc.rec.RecordEngine;
import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcNetworkProxy;
import com.netease.nrtc.sdk.NRtcParameters;
import com.netease.nrtc.sdk.NRtcVersion;
import com.netease.nrtc.sdk.NRtcVideoRender;
import com.netease.nrtc.trace.OrcTrace;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** One user's jobs through NRtc.create against the channel-info and media engine stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Cameras.class)
public class NRtcTest {
    private static final String APP_KEY = "app-key-0001";
    private static final long UID = 11;

    private final Application app = RuntimeEnvironment.getApplication();
    private final RtcEvents events = new RtcEvents();
    private final List<NRtc> engines = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        RtcEvents.prepare(app);
    }

    @After
    public void tearDown() {
        RtcEvents.release(engines);
    }

    /**
     * Adds every engine to engines, so tearDown releases it even when the test fails; the engine's
     * log goes under a directory named by logDir.
     */
    private NRtc create(String logDir) {
        NRtc rtc = NRtc.create(app, new File(app.getFilesDir(), logDir).getPath(), events);
        engines.add(rtc);
        return rtc;
    }

    /** Joins a multi-user channel; a host (role 0) sends, an audience (role 1) only receives. */
    private NRtc joinMulti(String channel, int mode, int role, NRtcParameters extra) throws Exception {
        NRtc rtc = create(channel);
        // A caller's extra parameters are modified in place and gain the two multi-mode keys.
        NRtcParameters parameters = extra != null ? extra : new NRtcParameters();
        parameters.setBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
        parameters.setInteger(NRtcParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, role);
        rtc.setParameters(parameters);
        assertEquals(0, rtc.joinChannel(APP_KEY, null, channel, UID, mode));
        // Waits for established and not only joined; a lone user in a multi-user channel reaches
        // it with no peer.
        events.await("established");
        return rtc;
    }

    private static NRtcParameters reportSpeaker() {
        NRtcParameters parameters = new NRtcParameters();
        parameters.setBoolean(NRtcParameters.KEY_AUDIO_REPORT_SPEAKER, true);
        return parameters;
    }

    @Test
    public void versionAndPermissionCheck() {
        NRtcVersion version = NRtc.version();
        assertTrue(version.versionCode > 0);
        assertTrue(version.buildBranch.endsWith(version.versionName + "." + version.versionCode));
        // Clearing versionName on a returned object must not change the buildBranch that a later
        // version() call reports.
        version.versionName = null;
        assertEquals(version.buildBranch, NRtc.version().buildBranch);

        List missing = NRtc.checkPermission(app);
        // RECORD_AUDIO is not reported missing here, while CAMERA is until granted; once the
        // listed permissions are granted nothing is missing.
        assertFalse(missing.contains(Manifest.permission.RECORD_AUDIO));
        assertTrue(missing.contains(Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.BLUETOOTH,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        assertEquals(Collections.emptyList(), NRtc.checkPermission(app));
    }

    @Test
    public void createJoinAndLeaveWithStats() throws Exception {
        NRtc rtc = create("join");
        assertTrue(new File(app.getFilesDir(), "join/nrtc_engine.log").isFile());
        assertEquals(0, rtc.joinChannel(APP_KEY, null, "join", UID, 1));
        // A second join while the first is in progress returns -4.
        assertEquals(-4, rtc.joinChannel(APP_KEY, null, "join", UID, 1));
        events.await("joined");
        String cid = events.joinedInfo.split(" ")[0];
        assertNotEquals("0", cid);
        // joinedInfo is the channel id followed by the audio and video file names built from it
        // and the uid; a cid of 7 would give "7 7-11.aac 7-11.mp4".
        assertEquals(cid + " " + cid + "-11.aac " + cid + "-11.mp4", events.joinedInfo);

        // alone in a 1:1 channel: no call yet, so nothing is sent
        assertEquals(0, rtc.leaveChannel());
        events.await("left");
        assertEquals(0, events.stats.trafficStat.TX);
        // Leaving when not in a channel returns -1.
        assertEquals(-1, rtc.leaveChannel());

        // Cleared so that the speaker await below can only match the second session.
        events.lines.clear();
        NRtcParameters host = reportSpeaker();
        host.setBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
        host.setInteger(NRtcParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, 0);
        rtc.setParameters(host);
        assertEquals(0, rtc.joinChannel(APP_KEY, null, "join", UID, 1));
        // As a multi-mode host the user sends audio alone, so the speaker report names this uid,
        // and after leaving TX and the count of recorded audio frames are both positive.
        events.await("speaker " + UID);
        assertEquals(0, rtc.leaveChannel());
        events.await("left");
        assertTrue(events.stats.trafficStat.TX > 0);
        assertTrue(events.stats.voiceStatTX.record > 0);
    }

    @Test
    public void failedJoinsLeaveTheChannelFreeToJoin() throws Exception {
        NRtc rtc = create("join-fail");
        // the channel-info server refuses a negative uid
        assertEquals(0, rtc.joinChannel(APP_KEY, null, "join-fail", -UID, 1));
        // The refusal arrives later as an error event carrying 414; joinChannel itself returned 0.
        events.await("error 2 414");
        RtcEngineImpl engine = (RtcEngineImpl) ((NRtcImpl) rtc).engine;
        try {
            // A bare RtcConfig carries no user id and is rejected with IllegalArgumentException.
            engine.joinChannel(new RtcConfig());
            fail("a config without a user id is refused");
        } catch (IllegalArgumentException expected) {
        }
        // Neither failure leaves the engine joined, so a normal join now succeeds.
        assertEquals(0, rtc.joinChannel(APP_KEY, null, "join-fail", UID, 1));
        events.await("joined");
    }

    @Test
    public void usersOfALeftCallAreForgotten() throws Exception {
        NRtc rtc = create("stale");
        RtcEngineImpl engine = (RtcEngineImpl) ((NRtcImpl) rtc).engine;
        assertEquals(0, rtc.joinChannel(APP_KEY, null, "stale", UID, 1));
        events.await("joined");
        engine.onUserJoin(98, new user_info()); // waits for a call that never comes
        assertEquals(0, rtc.leaveChannel());
        events.await("left");
        NRtcParameters multi = new NRtcParameters();
        multi.setBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
        // The second session is multi-user, where lone joins become established.
        rtc.setParameters(multi);
        assertEquals(0, rtc.joinChannel(APP_KEY, null, "stale", UID, 1));
        events.await("established");
        engine.onUserJoin(99, new user_info());
        // User 98 from the earlier 1:1 call must not be reported as joining this session.
        assertFalse(events.lines.contains("user joined 98"));
        events.lines.clear();
        assertEquals(0, rtc.leaveChannel());
        events.await("left");
        assertEquals(0, rtc.joinChannel(APP_KEY, null, "stale", UID, 1));
        events.await("established");
        // User 99 belonged to the previous session, so after leaving and joining again its mute
        // notice must be ignored.
        engine.onAppNotifyRecv("mute=1".getBytes(), 99);
        // Runs the posted callbacks so that any mute line would already be recorded before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("99 left with the last call", events.lines.contains("audio muted 99 true"));
    }

    @Test
    public void speakerReportsKeepTheirOwnValues() {
        RtcEngineImpl engine = (RtcEngineImpl) ((NRtcImpl) create("speakers")).engine;
        engine.onSpeakerReport(1, new long[]{5}, new int[]{50}, 50);
        engine.onSpeakerReport(1, new long[]{6}, new int[]{60}, 60);
        shadowOf(Looper.getMainLooper()).idle();
        // Each report keeps its own uid and value, delivered in order once the main looper runs.
        assertEquals(Arrays.asList("speaker 5", "speaker 6"), events.lines);
    }

    @Test
    public void speakerSwitchRoutesOutput() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        NRtc rtc = create("speaker");
        assertEquals(0, rtc.setSpeaker(true));
        assertTrue(rtc.speakerEnabled());
        // the same device again is no change
        assertEquals(0, rtc.setSpeaker(true));
        assertEquals(0, rtc.setSpeaker(false));
        assertFalse(rtc.speakerEnabled());
        // Enabling gives output 0 and disabling gives output 2; the repeated enable adds no line.
        assertEquals(Arrays.asList("output 0", "output 2"), events.lines);
    }

    @Test
    public void headsetPlugRoutesOnceReportedWhileInTheCall() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        NRtc rtc = joinMulti("headset", 1, 0, null);
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1);
        // the plug broadcast comes before the headset is reported on
        app.sendBroadcast(plug);
        shadowOf(Looper.getMainLooper()).idle();
        audio.setWiredHeadsetOn(true);
        // The route changes to output 1 only after five seconds of posted main-looper work run
        // with the headset reported on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        events.await("output 1");
        audio.setWiredHeadsetOn(false);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        // An unplug and a replug, then leaving before the looper runs: the pending reroute must
        // not fire once the call has ended.
        app.sendBroadcast(plug);
        shadowOf(Looper.getMainLooper()).idle();
        audio.setWiredHeadsetOn(true);
        rtc.leaveChannel();
        events.lines.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse("no rerouting after the call", events.lines.contains("output 1"));
    }

    @Test
    public void muteLocalAudioAndVideo() throws Exception {
        NRtc rtc = joinMulti("mute-local", 2, 0, null);
        // Muting one's own uid acts on the local streams; each call returns 0 and the new state
        // reads back.
        assertEquals(0, rtc.muteAudioStream(UID, true));
        assertTrue(rtc.audioStreamMuted(UID));
        assertEquals(0, rtc.muteVideoStream(UID, true));
        assertTrue(rtc.videoStreamMuted(UID));
        assertEquals(0, rtc.muteAudioStream(UID, false));
        assertFalse(rtc.audioStreamMuted(UID));
        assertEquals(0, rtc.muteVideoStream(UID, false));
        assertFalse(rtc.videoStreamMuted(UID));
    }

    @Test
    public void renderSetUpAttachesCanvasToOneUser() throws Exception {
        NRtc rtc = joinMulti("render", 2, 0, null);
        NRtcVideoRender render = new NRtcVideoRender(app);
        rtc.setupVideoCanvas(UID, render, true, 0);
        assertTrue(render.attached());
        assertEquals(UID, render.attachedId());
        // Setting up the same uid again with other options is accepted.
        rtc.setupVideoCanvas(UID, render, false, 1);
        try {
            rtc.setupVideoCanvas(UID + 1, render, false, 0);
            fail("a canvas serves one user");
        } catch (RuntimeException expected) {
        }
        // A null render detaches the canvas from its user.
        rtc.setupVideoCanvas(UID, null, false, 0);
        assertFalse(render.attached());
    }

    @Test
    public void localRecordingListsItsFiles() throws Exception {
        // Joins with role 1, as audience.
        NRtc rtc = joinMulti("record", 1, 1, null);
        assertFalse("an audience does not record", rtc.startLocalRecording());
        assertTrue(rtc.setRole(0));
        assertTrue(rtc.startLocalRecording());
        assertTrue(rtc.isLocalRecording());
        File records = app.getExternalFilesDir("record");
        // The record directory holds this session's subdirectory, taken as its first entry.
        File dir = new File(records, records.list()[0]);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to ten seconds for audio data, so the stop below ends a recording that has
        // content.
        while (new File(dir, "audio.pcm").length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        rtc.stopLocalRecording();
        // Reason 0 follows a requested stop.
        events.await("record end 0");
        assertFalse(rtc.isLocalRecording());
        List<String> names = new ArrayList<>();
        // recordPaths holds the files the end event reported; sorted by name, they are the audio
        // and video files.
        for (String path : events.recordPaths) {
            names.add(new File(path).getName());
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("audio.pcm", "video.yuv"), names);
        assertTrue(new File(dir, "audio.pcm").length() > 0);
    }

    @Test
    public void localRecordingStopsWhenStorageRunsLow() throws Exception {
        NRtc rtc = joinMulti("record-low", 1, 0, null);
        // Registers external storage as 100 blocks in total, free and available; the recording
        // then ends on its own with reason 1.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        assertTrue(rtc.startLocalRecording());
        events.await("record end 1");
        assertFalse(rtc.isLocalRecording());
    }

    @Test
    public void failedRecordStartHoldsNoTrace() throws Exception {
        create("record-fail");
        // refCount is read by reflection to see whether a failed start leaves a reference held.
        Field held = OrcTrace.class.getDeclaredField("refCount");
        held.setAccessible(true);
        int before = held.getInt(null);
        // A RecordEngine built with nulls fails to start on this path, and refCount must not have
        // moved.
        assertFalse(new RecordEngine(null, null, null).start(new File(app.getFilesDir(), "none").getPath()));
        assertEquals(before, held.getInt(null));
    }

    @Test
    public void snapshotOfLocalVideoIsSaved() throws Exception {
        Cameras.add();
        NRtc rtc = joinMulti("snapshot", 2, 0, null);
        events.await("capturer started true");
        assertTrue(rtc.takeSnapshot(UID));
        // Before any frame is captured the snapshot call is accepted, but the event reports
        // failure.
        events.await("snapshot " + UID + " false");
        // Sends one grey-200 frame from the front camera, id 1, which is the default; the next
        // snapshot then succeeds with a grey level within 8 of 200.
        Cameras.capture(1, 200);
        assertTrue(rtc.takeSnapshot(UID));
        events.await("snapshot " + UID + " true");
        assertEquals(200, RtcEvents.grey(events.snapshotPath), 8);
        // A uid with no video is refused at once with false.
        assertFalse("no video of an unknown user", rtc.takeSnapshot(UID + 1));
    }

    @Test
    public void parametersSetGetAndRefusedAtRuntime() throws Exception {
        NRtc rtc = create("parameters");
        NRtcParameters parameters = reportSpeaker();
        parameters.setInteger(NRtcParameters.KEY_VIDEO_QUALITY, 3);
        rtc.setParameters(parameters);
        NRtcParameters read = rtc.getParameters(null);
        assertEquals(3, read.getInteger(NRtcParameters.KEY_VIDEO_QUALITY));
        // Parameters set before joining read back unchanged.
        assertTrue(read.getBoolean(NRtcParameters.KEY_AUDIO_REPORT_SPEAKER));

        parameters = new NRtcParameters();
        parameters.setBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
        parameters.setInteger(NRtcParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, 0);
        rtc.setParameters(parameters);
        assertEquals(0, rtc.joinChannel(APP_KEY, null, "parameters", UID, 1));
        // Speaker reporting from the earlier set still applies, so keys persist across
        // setParameters calls.
        events.await("speaker " + UID);

        parameters = new NRtcParameters();
        parameters.setString(NRtcParameters.KEY_VIDEO_ENCODER_MODE, NRtcParameters.MEDIA_CODEC_SOFTWARE);
        // The encoder mode can be changed during the call.
        rtc.setParameters(parameters);
        assertEquals(NRtcParameters.MEDIA_CODEC_SOFTWARE, rtc.getParameters(null).getString(NRtcParameters.KEY_VIDEO_ENCODER_MODE));
        int quality = rtc.getParameters(null).getInteger(NRtcParameters.KEY_VIDEO_QUALITY);
        parameters = new NRtcParameters();
        // Picks a quality that differs from the current one and pairs it with a key that cannot
        // change during a call.
        parameters.setInteger(NRtcParameters.KEY_VIDEO_QUALITY, quality == 1 ? 2 : 1);
        parameters.setBoolean(NRtcParameters.KEY_AUDIO_CALL_PROXIMITY, false);
        try {
            rtc.setParameters(parameters);
            fail("call proximity is not a runtime key");
        } catch (IllegalArgumentException expected) {
        }
        read = rtc.getParameters(null);
        assertEquals(quality, read.getInteger(NRtcParameters.KEY_VIDEO_QUALITY));
        // The whole set is refused: quality keeps its old value and call proximity stays true, so
        // no key from the refused set is applied.
        assertTrue(read.getBoolean(NRtcParameters.KEY_AUDIO_CALL_PROXIMITY));
    }

    @Test
    public void networkProxyCarriesTheMediaLink() throws Exception {
        // A loopback listener with a backlog of 1 stands in as the SOCKS5 proxy; accept waits up
        // to ten seconds.
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        proxy.setSoTimeout(10000);
        NRtc rtc = create("proxy");
        NRtcNetworkProxy settings = new NRtcNetworkProxy();
        settings.scheme = "socks5";
        settings.host = "127.0.0.1";
        settings.port = proxy.getLocalPort();
        settings.userName = "user";
        settings.userPassword = "secret";
        rtc.setNetworkProxy(settings);
        assertEquals(0, rtc.joinChannel(APP_KEY, null, "proxy", UID, 1));
        Socket link = proxy.accept();
        byte[] greeting = new byte[3];
        InputStream in = link.getInputStream();
        assertEquals(3, in.read(greeting));
        // The SOCKS5 greeting: version 5, one method offered, method 2, which is username and
        // password.
        assertArrayEquals(new byte[]{5, 1, 2}, greeting);
        link.close();
        // The join still completes after the proxy connection is closed.
        events.await("joined");
        assertEquals(0, rtc.leaveChannel());
        events.await("left");

        proxy.close();
        assertEquals(0, rtc.joinChannel(APP_KEY, null, "proxy", UID, 1));
        // With the proxy socket closed, the next join fails with error 101.
        events.await("error 2 101");
    }

    @Test
    public void roleSwitchStartsSending() throws Exception {
        NRtc rtc = joinMulti("role", 1, 1, null);
        assertEquals(1, rtc.getRole());
        // An audience gets -2 when muting its own audio, and device 3005 is not opened.
        assertEquals(-2, rtc.muteAudioStream(UID, true));
        assertFalse(events.lines.contains("device 3005 opened"));
        assertTrue(rtc.setRole(0));
        assertEquals(0, rtc.getRole());
        // After the switch to host, device 3005 opens and muting succeeds.
        events.await("device 3005 opened");
        assertEquals(0, rtc.muteAudioStream(UID, true));
    }

    @Test
    public void liveStartAndStop() throws Exception {
        NRtcParameters parameters = new NRtcParameters();
        // The live URL points at a local RTMP address; start and stop each report 200.
        parameters.setString(NRtcParameters.KEY_SESSION_LIVE_URL, "rtmp://127.0.0.1/live/room");
        NRtc rtc = joinMulti("live", 2, 0, parameters);
        assertTrue(rtc.startLive());
        events.await("live started 200");
        assertTrue(rtc.stopLive());
        events.await("live stopped 200");
    }

    @Test
    public void networkChangeLogsInAgain() throws Exception {
        joinMulti("network", 1, 0, null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // Switching the active network to a connected LTE mobile one and broadcasting the change
        // makes the engine report connection 30.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        events.await("connection 30");
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "network/nrtc_engine.log").toPath()), Charset.forName("UTF-8"));
        // The engine log must show a relogin that returned 0.
        assertTrue(log.contains("relogin -> 0"));
    }

    @Test
    public void deviceEventsOfCameraAndMicrophone() throws Exception {
        Cameras.add();
        NRtc rtc = joinMulti("devices", 2, 0, null);
        events.await("device 3005 opened");
        events.await("capturer started true");
        // add registered a back and a front camera, so the engine sees more than one and starts on
        // the front.
        assertTrue(rtc.hasMultipleCameras());
        assertTrue(rtc.frontCameraIsUsing());
        assertEquals(0, rtc.switchCamera());
        // Switching reports device 1110 with false and leaves the back camera in use.
        events.await("device 1110 false");
        assertFalse(rtc.frontCameraIsUsing());
        rtc.leaveChannel();
        events.await("device 1004 ");
        // Leaving reports device 1004 and closes device 3005.
        events.await("device 3004 closed");
    }
}
