/*
 * Records each engine callback a test cares about as a text line in a shared list, and keeps the
 * last join info, session stats, record paths and snapshot path in volatile fields. A test calls
 * prepare before it creates engines, registers an instance as the callback, then calls await with
 * the exact line it expects. await runs the Robolectric main looper so that callbacks posted there
 * are delivered. Callbacks that store a value do so before adding their line, so once await
 * returns, that value can be read. release tears the engines down at the end.
 */
package com.netease.nrtc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.NRtcSessionStats;
import com.netease.nrtc.sdk.common.NRtcAudioFrame;
import com.netease.nrtc.sdk.common.NRtcVideoFrame;

import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.ChannelInfoServer;

/** The app's side in NRtc tests: each callback becomes a line, and await runs the main looper until one arrives. */
class RtcEvents implements NRtcCallback {
    /**
     * Callbacks can arrive on engine threads while await reads on the test thread; a copy-on-write
     * list lets contains and toString iterate without locking.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Callbacks on other threads write these fields and the test thread reads them after await,
     * hence volatile.
     */
    volatile String joinedInfo;
    volatile NRtcSessionStats stats;
    volatile String[] recordPaths;
    volatile String snapshotPath;

    /** Points the SDK at the channel-info stand-in through the app's meta-data, as an app's manifest would. */
    /**
     * Points the engine at a channel-info stand-in, grants the audio and storage permissions and gives the
     * storage room to record in.
     */
    static void prepare(Context context) throws IOException {
        // Grants both permissions on the shadow application, so permission checks against this
        // application succeed.
        shadowOf((Application) context.getApplicationContext()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers the external storage directory with 100000 total, free and available blocks,
        // so free-space queries on it report room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        Bundle meta = new Bundle();
        // The value ChannelInfoServer.start returns is used as the port, so the URL points the
        // engine at the local server through this meta-data key.
        meta.putString("com.netease.nrtc.server", "http://127.0.0.1:" + ChannelInfoServer.start(0) + ChannelInfoServer.PATH);
        // The meta-data goes into the package info that the shadow package manager hands out for
        // this package.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = meta;
    }

    /** The grey level in the middle of a saved picture. */
    static int grey(String path) throws IOException {
        // The whole file is decoded at once; if BitmapFactory cannot decode it, decodeByteArray
        // returns null and the next line throws.
        byte[] file = Files.readAllBytes(Paths.get(path));
        Bitmap picture = BitmapFactory.decodeByteArray(file, 0, file.length);
        // Only the green channel of the centre pixel is read; in a grey pixel red, green and blue
        // are equal, so green is the grey level.
        return Color.green(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
    }

    /**
     * Leaves and disposes of each engine a test created.
     */
    static void release(List<NRtc> engines) {
        // Every engine leaves its channel before it is disposed, in list order.
        for (NRtc rtc : engines) {
            rtc.leaveChannel();
            rtc.dispose();
        }
    }

    /**
     * Polls until a line equal to the argument appears, and fails with the lines so far after 10
     * seconds. Each round idles the main looper so that callbacks posted to it run, then sleeps 5
     * ms so that engine threads can progress. Matching is exact, so user 42 joining must be
     * awaited as "user joined 42".
     */
    void await(String line) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!lines.contains(line)) {
            if (System.currentTimeMillis() > end) {
                fail("no \"" + line + "\" in " + lines);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Override public void onError(int event, int code) { lines.add("error " + event + " " + code); }
    @Override public void onDeviceEvent(int event, String device) { lines.add("device " + event + " " + device); }
    @Override public void onVideoCapturerStarted(boolean success) { lines.add("capturer started " + success); }
    @Override public void onVideoCapturerStopped() { lines.add("capturer stopped"); }
    @Override public void onJoinedChannel(long channelId, String audioFile, String videoFile) {
        // Set before "joined" is added, so a test returning from await("joined") finds it; channel
        // 5 with files a and b gives "5 a b".
        joinedInfo = channelId + " " + audioFile + " " + videoFile;
        lines.add("joined");
    }
    @Override public void onLeftChannel(NRtcSessionStats stats) { this.stats = stats; lines.add("left"); }
    @Override public void onCallEstablished() { lines.add("established"); }
    @Override public void onUserJoined(long uid) { lines.add("user joined " + uid); }
    @Override public void onUserLeft(long uid, int event) { lines.add("user left " + uid + " " + event); }
    @Override public void onConnectionTypeChanged(int type) { lines.add("connection " + type); }
    /**
     * Callbacks with empty bodies add no line, so await can never wait on them.
     */
    @Override public void onNetworkQuality(long uid, int quality) { }
    @Override public void onUserMuteAudio(long uid, boolean muted) { lines.add("audio muted " + uid + " " + muted); }
    @Override public void onUserMuteVideo(long uid, boolean muted) { lines.add("video muted " + uid + " " + muted); }
    @Override public void onFirstVideoFrameAvailable(long uid) { lines.add("first frame " + uid); }
    @Override public void onUserChangeMode(long uid, int mode) { lines.add("mode " + uid + " " + mode); }
    @Override public void onUserRecordStatusChange(long uid, boolean recording) { lines.add("recording " + uid + " " + recording); }
    @Override public void onLocalRecordEnd(String[] paths, int code) { recordPaths = paths; lines.add("record end " + code); }
    @Override public void onStartLiveResult(int code) { lines.add("live started " + code); }
    @Override public void onStopLiveResult(int code) { lines.add("live stopped " + code); }
    /**
     * Only uids[0] is recorded, and only once, so repeated reports with the same first speaker
     * leave one line; each report must carry at least one uid.
     */
    @Override public void onReportSpeaker(int count, long[] uids, int[] volumes, int mixed) {
        if (!lines.contains("speaker " + uids[0])) {
            lines.add("speaker " + uids[0]);
        }
    }
    @Override public void onTakeSnapshotResult(long uid, boolean success, String path) {
        snapshotPath = path;
        lines.add("snapshot " + uid + " " + success);
    }
    /**
     * Both frame filters return 0 and leave the frame untouched.
     */
    @Override public int onVideoFrameFilter(NRtcVideoFrame frame) { return 0; }
    @Override public int onAudioFrameFilter(NRtcAudioFrame frame) { return 0; }
    @Override public void onAudioOutputDeviceChanged(int device) { lines.add("output " + device); }
    @Override public void onVideoFpsReported(long uid, int fps) { }
    @Override public void onFirstVideoFrameRendered(long uid) { }
    @Override public void onVideoFrameResolutionChanged(long uid, int width, int height, int rotation) { }
}
