/*
 * Keeps one shared set of bitrate limits for a call and hands them out on request. init loads
 * optional configured values into three holders: VideoBitrateLimits for bandwidth, loss and RTT,
 * BitrateLimits for audio, and VideoQualityState for video. It then selects the current network
 * level in each holder and registers for network changes. Later changes to network level, floor
 * level, audio codec, video level, maximum bitrate or resolution run under the instance monitor,
 * update the holders and post a change notice to listeners on the main thread. The getters read
 * the selected values back, and release unregisters the controller and drops the shared instance.
 */
package com.netease.nrtc.util.bitrate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.Preconditions;
import com.netease.nrtc.util.network.NetworkListener;
import com.netease.nrtc.util.network.NetworkMonitor;
import com.netease.nrtc.util.network.NetworkTypeUtils;
import com.netease.nrtc.video2.engine.VideoQualityPolicy;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BitrateController implements NetworkListener {
    private static final String TAG = "Controller_J";
    private VideoBitrateLimits networkLimits;
    private BitrateLimits audioLimits;
    private VideoQualityState videoLimits;
    private static volatile BitrateController instance = null;
    /**
     * 0 means no floor; any other value makes applyLevel use the numerically larger of this and
     * networkLevel.
     */
    private int floorLevel = 0;
    private int networkLevel;
    /**
     * Guarded by lock rather than the instance monitor, so setListener does not wait on the
     * synchronized methods.
     */
    private Set<BitrateChangeListener> listeners = new HashSet<>();
    private final Object lock = new Object();
    /**
     * Bound to the main looper, so listener callbacks always run on the main thread, after the
     * method that caused them has returned.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final synchronized void onNetworkTypeChanged(int level) {
        // Stores the raw level so that a later setFloorLevel can recompute against it.
        this.networkLevel = level;
        applyLevel();
    }

    public final void setListener(BitrateChangeListener listener, boolean add) {
        synchronized (this.lock) {
            if (add) {
                this.listeners.add(listener);
            } else {
                this.listeners.remove(listener);
            }
        }
    }

    /**
     * Double-checked locking on a volatile field, so another thread sees a fully constructed
     * controller; after release the next call builds a fresh controller with default limits.
     */
    public static BitrateController getInstance() {
        if (instance == null) {
            synchronized (BitrateController.class) {
                if (instance == null) {
                    instance = new BitrateController();
                }
            }
        }
        return instance;
    }

    private BitrateController() {
        this.networkLimits = new VideoBitrateLimits();
        this.audioLimits = new BitrateLimits();
        this.videoLimits = new VideoQualityState();
    }

    public final synchronized void init(Context context, RtcConfig.NetOptionalParam netLimitParam,
                                        RtcConfig.AudioOptionalParam audioLimitParam, RtcConfig.VideoOptionalParam videoLimitParam) {
        // A null parameter group keeps the current values (the holder defaults on the first call);
        // inside a group, a missing sub-object falls back to the same numbers the holder
        // constructors use.
        if (netLimitParam != null) {
            RtcConfig.NetOptionalParam.OtherThreshold otherThreshold = netLimitParam.threshold;
            RtcConfig.NetOptionalParam.RttRange rtt2g = netLimitParam.rtt_2g;
            RtcConfig.NetOptionalParam.RttRange rtt3g = netLimitParam.rtt_3g;
            RtcConfig.NetOptionalParam.RttRange rtt4g = netLimitParam.rtt_4g;
            RtcConfig.NetOptionalParam.RttRange rttWifi = netLimitParam.rtt_wifi;
            int bandwidthThreshold = otherThreshold == null ? 27000 : otherThreshold.bandwidth_threshold;
            int packetLossThreshold = otherThreshold == null ? 6 : otherThreshold.packet_loss_threshold;
            int high2g = rtt2g == null ? 900 : rtt2g.max;
            int high3g = rtt3g == null ? 800 : rtt3g.max;
            int high4g = rtt4g == null ? 800 : rtt4g.max;
            int highWifi = rttWifi == null ? 700 : rttWifi.max;
            int low2g = rtt2g == null ? 400 : rtt2g.min;
            int low3g = rtt3g == null ? 300 : rtt3g.min;
            int low4g = rtt4g == null ? 300 : rtt4g.min;
            // Arguments are the RTT maxima for 2G, 3G, 4G and Wi-Fi, then the minima in the same
            // order.
            networkLimits.setThresholds(bandwidthThreshold, packetLossThreshold, high2g, high3g, high4g, highWifi,
                    low2g, low3g, low4g, rttWifi == null ? 300 : rttWifi.min);
        }
        if (audioLimitParam != null) {
            RtcConfig.AudioOptionalParam.BitrateWeight audioBitrateWeight = audioLimitParam.weight;
            RtcConfig.CodecBitrate bitrate2g = audioLimitParam.bitrate_2g;
            RtcConfig.CodecBitrate bitrate3g = audioLimitParam.bitrate_3g;
            RtcConfig.CodecBitrate bitrate4g = audioLimitParam.bitrate_4g;
            RtcConfig.CodecBitrate bitrateWifi = audioLimitParam.bitrate_wifi;
            // Each codec bitrate starts from its table default and is then adjusted, e.g.
            // bitrate_3g with operation 1 and value 16000 gives min(20000, 16000) = 16000.
            audioLimits.setBitrates(audioBitrateWeight == null ? 10 : audioBitrateWeight.down,
                    audioBitrateWeight == null ? 10 : audioBitrateWeight.up,
                    BitrateLimits.applyCodecBitrate(14000, bitrate2g),
                    BitrateLimits.applyCodecBitrate(20000, bitrate3g),
                    BitrateLimits.applyCodecBitrate(20000, bitrate4g),
                    BitrateLimits.applyCodecBitrate(26000, bitrateWifi));
        }
        if (videoLimitParam != null) {
            videoLimits.cellularBitrate = videoLimitParam.bitrateCellular;
            videoLimits.ethernetBitrate = videoLimitParam.bitrateEthernet;
            videoLimits.wifiBitrate = videoLimitParam.bitrateWifi;
        }
        // The floor level is not applied here and no change notice is sent, so existing listeners
        // do not hear about the initial level.
        networkLevel = NetworkTypeUtils.getNetworkType(context);
        networkLimits.selectLevel(networkLevel);
        audioLimits.selectBitrateLevel(networkLevel);
        videoLimits.setNetworkLevel(networkLevel);
        // Registered last so that a network callback cannot arrive before the three holders have a
        // selected level.
        NetworkMonitor.addListener(this);
    }

    private void applyLevel() {
        int level = networkLevel;
        // Example: floor 30 with network 20 gives 30, so the 4G RTT pair and audio bitrate apply
        // and the video class becomes cellular; floor 30 with network 50 keeps 50.
        if (floorLevel != 0) {
            level = Math.max(floorLevel, level);
        }
        networkLimits.selectLevel(level);
        audioLimits.selectBitrateLevel(level);
        videoLimits.setNetworkLevel(level);
        notifyChange(true, false, false);
    }

    public final synchronized void setFloorLevel(int level) {
        floorLevel = level;
        applyLevel();
    }

    public final synchronized void setAudioCodec(int codec) {
        audioLimits.mode = codec;
        // Reapplies the stored level so the mode-4 threshold adjustment is recomputed from the
        // per-network threshold; repeated calls therefore do not stack the 2000 subtraction.
        audioLimits.selectBitrateLevel(audioLimits.currentLevel);
        notifyChange(false, true, false);
    }

    public final synchronized void setVideoLevel(int level) {
        VideoQualityState quality = videoLimits;
        // Levels 1 to 3 give 40–80 % of the limit and level 4 gives 60–90 %; any other value keeps
        // the current percentages but still notifies.
        switch (level) {
            case 1:
            case 2:
            case 3:
                quality.minPercent = 40;
                quality.maxPercent = 80;
                break;
            case 4:
                quality.minPercent = 60;
                quality.maxPercent = 90;
                break;
            default:
                break;
        }
        notifyChange(false, false, true);
    }

    public final synchronized void setVideoMaxBitrate(int bitrate) {
        // Clamps to the range 102400 to 5242880, that is 100×1024 to 5×1024×1024.
        if (bitrate > 5242880) {
            bitrate = 5242880;
            OrcTrace.logInfo(TAG, "Too large, limit video max bitrate to default");
        }
        if (bitrate < 102400) {
            bitrate = 102400;
            OrcTrace.logInfo(TAG, "Too small, limit video max bitrate to default");
        }
        // In getSuggestedBitrate this replaces the resolution-table limit, but a per-network
        // custom bitrate is still applied after it.
        videoLimits.overrideBitrate = bitrate;
        notifyChange(false, false, true);
    }

    public final synchronized void setVideoResolution(int width, int height) {
        // Read before the overwrite so a notice goes out only when pixelsToLevel changes; a resize
        // within the same level stays silent.
        int old = videoLimits.getResolutionLevel();
        VideoQualityState s = videoLimits;
        Preconditions.checkArgument(width * height > 0);
        s.width = width;
        s.height = height;
        if (old != videoLimits.getResolutionLevel()) {
            notifyChange(false, false, true);
        }
    }

    private void notifyChange(boolean network, boolean audio, boolean video) {
        OrcTrace.logInfo(TAG, "notifyChange [net:" + network + ", audio:" + audio + ", video:" + video + "]");
        synchronized (this.lock) {
            // A snapshot is taken under the lock so run() iterates a copy: a listener removed
            // after posting still gets this notice. Nothing is posted when there are no listeners.
            final Set<BitrateChangeListener> copy = new HashSet<>(listeners);
            if (!copy.isEmpty()) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Iterator<BitrateChangeListener> it = copy.iterator();
                        while (it.hasNext()) {
                            it.next().onBitrateChanged(network, audio, video);
                        }
                    }
                });
            }
        }
    }

    public final synchronized void release() {
        listeners.clear();
        NetworkMonitor.removeListener(this);
        // Clearing the field makes getInstance build a new controller; callers that still hold
        // this one keep its state.
        instance = null;
    }

    public final synchronized BitrateRange getSuggestedBitrate() {
        VideoQualityState q = videoLimits;
        // Base bitrate comes from the resolution level. Levels 1 to 5 map to 200000, 350000,
        // 550000, 800000 and 1500000, and any other level also maps to 1500000.
        int level = VideoQualityPolicy.pixelsToLevel(q.width, q.height);
        int bitrate = 0;
        switch (level) {
            case 1:
                bitrate = 200000;
                break;
            case 2:
                bitrate = 350000;
                break;
            case 3:
                bitrate = 550000;
                break;
            case 4:
                bitrate = 800000;
                break;
            case 5:
                bitrate = 1500000;
                break;
            default:
                bitrate = 1500000;
                break;
        }
        Preconditions.checkArgument(bitrate > 0);
        int limit;
        // Scales by network class: cellular keeps 80 %, Wi-Fi 90 % and ethernet 100 %.
        switch (q.level) {
            case 1: {
                limit = (bitrate * 80) / 100;
                break;
            }
            case 2: {
                limit = (bitrate * 90) / 100;
                break;
            }
            case 3: {
                limit = (bitrate * 100) / 100;
                break;
            }
            default: {
                limit = bitrate;
                break;
            }
        }
        if (q.overrideBitrate > 0) {
            limit = q.overrideBitrate;
        }
        RtcConfig.CodecBitrate customValue;
        switch (q.level) {
            case 1:
                customValue = q.cellularBitrate;
                break;
            case 2:
                customValue = q.wifiBitrate;
                break;
            case 3:
                customValue = q.ethernetBitrate;
                break;
            default:
                customValue = null;
                break;
        }
        // A custom value for the current class has the last word: operation 0 replaces, 1 caps and
        // 2 raises to at least the value, the same way applyCodecBitrate works.
        if (customValue != null) {
            switch (customValue.operation) {
                case 0:
                    limit = customValue.value;
                    break;
                case 1:
                    limit = Math.min(limit, customValue.value);
                    break;
                case 2:
                    limit = Math.max(limit, customValue.value);
                    break;
                default:
                    break;
            }
        }
        // Example: if pixelsToLevel returns 3 on cellular with no override or custom value, limit
        // = 550000×80/100 = 440000, init = 352000 at 80 % and min = 176000 at 40 %.
        int init = limit * q.maxPercent / 100;
        int min = limit * q.minPercent / 100;
        // Keeps init at or above min so the three-argument BitrateRange check on min ≤ init holds.
        if (init < min) {
            init = min;
        }
        return new BitrateRange(min, init, limit);
    }

    public final synchronized BitrateRange getAudioBitrateRange() {
        // The threshold becomes min and the bitrate becomes max. Example: with Wi-Fi defaults in
        // mode 4, min = 8000, max = 26000 and init = 20800.
        return new BitrateRange(audioLimits.selectedThreshold, audioLimits.selectedBitrate);
    }

    public final synchronized int getRateDownWeight() {
        return audioLimits.downWeight;
    }

    public final synchronized int getRateUpWeight() {
        return audioLimits.upWeight;
    }

    public final synchronized int getBandwidthThreshold() {
        return networkLimits.bandwidthThreshold;
    }

    public final synchronized int getPacketLossThreshold() {
        return networkLimits.packetLossThreshold;
    }

    public final synchronized int getRttMinThreshold() {
        return networkLimits.currentMinRtt;
    }

    public final synchronized int getRttMaxThreshold() {
        return networkLimits.currentMaxRtt;
    }

    public final synchronized int getNetType() {
        return networkLimits.networkType;
    }

    public final synchronized int getAudioPacketInterval() {
        // Returns the raw network level last passed to selectLevel, such as 30.
        return networkLimits.level;
    }

    public final synchronized int getVideoQuality() {
        return videoLimits.getResolutionLevel();
    }

    public interface BitrateChangeListener {
        void onBitrateChanged(boolean network, boolean audio, boolean video);
    }
}
