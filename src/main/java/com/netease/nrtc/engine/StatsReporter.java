/*
 * Status sync runs both ways. sync builds one command from a Snapshot and passes it to the
 * listener once per uid, and handleCommand parses what peers send and fires listener callbacks.
 * Every public method is synchronized on the reporter, so running and peerStatus change together,
 * and listener calls run while that lock is held. stop clears every peer's remembered values, so
 * after a restart the first command from each peer raises its events again.
 */
package com.netease.nrtc.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps peers told about the local user's status and turns their status commands into listener
 * events. A command is UTF-8 text of comma-separated key=value pairs, sent through the network
 * notify channel:
 * <pre>
 * mute=0|1      local audio muted             -> onMuteStatusChange
 * camera=0|1    local video sending (1 = on)  -> onCameraStatusChange(stopped = value == 0)
 * mode=1|2      call type, audio 1, video 2   -> onRtcModeChange
 * record=0|1    local recording running       -> onRecordStatusChange
 * keyframe=1    request for a video key frame -> onRequestKeyFrame
 * </pre>
 * Each peer's last reported value per key is kept, so a repeated value raises no second event;
 * removeUser forgets a peer. Nothing is sent or handled unless started.
 */
public class StatsReporter {

    /**
     * Selects which part of the status a sync carries. SYNC_ALL_STATUS sends every key, and
     * REQ_VIDEO_KEY_FRAME asks the peer for a key frame.
     */
    public enum SyncType {
        SYNC_MODE, SYNC_VIDEO_CAMERA, SYNC_RECORD, SYNC_ALL_STATUS, SYNC_AUDIO_MUTE, REQ_VIDEO_KEY_FRAME
    }

    /**
     * The local status at the time of a sync.
     */
    public static class Snapshot {
        final boolean audioMuted;
        final boolean videoSending;
        final int rtcType;
        final boolean recording;

        public Snapshot(boolean audioMuted, boolean videoSending, int rtcType, boolean recording) {
            this.audioMuted = audioMuted;
            this.videoSending = videoSending;
            this.rtcType = rtcType;
            this.recording = recording;
        }
    }

    public interface Listener {
        /**
         * Sends the command to the user uid.
         */
        void sendCommand(String command, long uid);

        void onMuteStatusChange(long uid, boolean muted);

        void onCameraStatusChange(long uid, boolean stopped);

        void onRtcModeChange(long uid, int type);

        void onRecordStatusChange(long uid, boolean started);

        void onRequestKeyFrame(long uid);
    }

    private final Listener listener;
    private boolean running = false;
    /**
     * Maps a uid to that peer's last value per key, kept as the raw value text; keyframe is never
     * stored.
     */
    private final Map<Long, Map<String, String>> peerStatus = new HashMap<>();

    public StatsReporter(Listener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        running = true;
    }

    public synchronized void stop() {
        running = false;
        peerStatus.clear();
    }

    public synchronized void removeUser(long uid) {
        peerStatus.remove(uid);
    }

    /**
     * The command is built once, and the same string goes to every uid in list order; an empty
     * list sends nothing.
     */
    public synchronized void sync(SyncType type, Snapshot snapshot, List<Long> uids) {
        if (!running) {
            return;
        }
        String command = buildCommand(type, snapshot);
        for (Long uid : uids) {
            listener.sendCommand(command, uid);
        }
    }

    /**
     * For example, muted audio, camera on, mode 2 and no recording give
     * "mute=1,camera=1,mode=2,record=0" for SYNC_ALL_STATUS.
     */
    static String buildCommand(SyncType type, Snapshot s) {
        String mute = "mute=" + (s.audioMuted ? 1 : 0);
        String camera = "camera=" + (s.videoSending ? 1 : 0);
        String mode = "mode=" + s.rtcType;
        String record = "record=" + (s.recording ? 1 : 0);
        switch (type) {
            case SYNC_MODE:
                return mode;
            case SYNC_VIDEO_CAMERA:
                return camera;
            case SYNC_RECORD:
                return record;
            case SYNC_AUDIO_MUTE:
                return mute;
            case REQ_VIDEO_KEY_FRAME:
                return "keyframe=1";
            // SYNC_ALL_STATUS lands here, joining all four pairs in a fixed order.
            default:
                return mute + "," + camera + "," + mode + "," + record;
        }
    }

    /**
     * Parses a command from uid and raises an event for each key whose value changed. Unknown
     * keys and malformed pairs are skipped.
     */
    public synchronized void handleCommand(String command, long uid) {
        if (!running) {
            return;
        }
        // For example, "mute=1, camera=0" from a new peer fires onMuteStatusChange(uid, true) and
        // onCameraStatusChange(uid, true); the same command sent again fires nothing.
        for (String pair : command.split(",")) {
            int eq = pair.indexOf('=');
            // A pair with no '=' is skipped, and so is one with an empty key such as "=1".
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            int number;
            try {
                // Values must be integers, so "mute=yes" is dropped before anything is stored.
                number = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                continue;
            }
            // keyframe is a request, not a state, so it fires on every command and skips the
            // repeat check.
            if ("keyframe".equals(key)) {
                listener.onRequestKeyFrame(uid);
                continue;
            }
            Map<String, String> status = peerStatus.get(uid);
            if (status == null) {
                status = new HashMap<>();
                peerStatus.put(uid, status);
            }
            // put returns the previous value, so one call both records the new value and detects a
            // repeat. Values compare as text, so "01" after "1" counts as a change. Unknown keys
            // are stored too, and then fall through the switch.
            if (value.equals(status.put(key, value))) {
                continue;
            }
            switch (key) {
                case "mute":
                    listener.onMuteStatusChange(uid, number != 0);
                    break;
                case "camera":
                    // camera reports sending, so the listener's stopped flag is its inverse: 0
                    // means stopped.
                    listener.onCameraStatusChange(uid, number == 0);
                    break;
                case "mode":
                    listener.onRtcModeChange(uid, number);
                    break;
                case "record":
                    listener.onRecordStatusChange(uid, number != 0);
                    break;
                default:
                    break;
            }
        }
    }
}
