/*
 * Maps a frame size or an app quality level to a resolution level, and chooses between the
 * hardware encoder (codec type 4) and the software one (1). pixelsToLevel, levelToResolutionLevel
 * and maxResolutionLevel are lookups. chooseCodecForSize and chooseResolutionLevel read the
 * hardware level, the network type and the static forced flag, and may switch the hardware encoder
 * on through VideoCodecHelper as a side effect. The resolution levels returned are the ones
 * VideoSizeTable.get turns into capture sizes.
 */
package com.netease.nrtc.video2.engine;

import android.content.Context;

import com.netease.nrtc.util.HardwareLevel;
import com.netease.nrtc.util.Preconditions;
import com.netease.nrtc.util.network.NetworkTypeUtils;
import com.netease.nrtc.video2.HwCodecCompat;
import com.netease.nrtc.video2.codec.VideoCodecHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoQualityPolicy {

    /**
     * Must be assigned before chooseCodecForSize or chooseResolutionLevel runs, because both call
     * get() on these fields.
     */
    public static AtomicBoolean hwDecoderForced = null;

    /**
     * When true, both choosers skip the size and network checks and call enableHwEncoder before
     * asking whether the encoder is supported.
     */
    public static AtomicBoolean hwEncoderForced = null;

    /**
     * 根据图像尺寸取编码质量等级。
     *
     * 将图像尺寸的像素总数映射至 [1, 2, 3, 4, 5]，得到的整数越大代表质量越高，反之越低。
     *
     * @param w Image width.
     * @param h Image height.
     * @return Scale level.
     */
    public static int pixelsToLevel(int w, int h) {
        // A zero or negative area fails the precondition. Example: 640x480 = 307200 pixels, which
        // is above 500*400 = 200000 and not above 700*500 = 350000, so the level is 4.
        Preconditions.checkArgument(w * h > 0);
        // Each band's bound is inclusive: exactly 200*200 = 40000 pixels is still level 1, and
        // 40001 is level 2.
        long pixels = w * h;
        if (pixels <= 200 * 200) {
            return 1;
        } else if (pixels <= 400 * 300) {
            return 2;
        } else if (pixels <= 500 * 400) {
            return 3;
        } else if (pixels <= 700 * 500) {
            return 4;
        } else {
            // 大于 700*500 一律为5。
            return 5;
        }
    }

    /**
     * 根据质量等级取分辨率等级。
     *
     * @param level App level.
     * @param defaultLevel Resolution level for an unknown level.
     * @return Resolution level.
     */
    public static int levelToResolutionLevel(int level, int defaultLevel) {
        // Level n reads RESOLUTION_LEVELS[n-1], e.g. level 3 gives 5. Any level outside 1 to 5 returns
        // defaultLevel.
        final int[] RESOLUTION_LEVELS = {1, 4, 5, 6, 10};
        switch (level) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return RESOLUTION_LEVELS[level - 1];
            default:
                return defaultLevel;
        }
    }

    /**
     * Only flips the codec helper's switch. The forced path in chooseCodecForSize and
     * chooseResolutionLevel calls enableHwEncoder whatever was set here.
     */
    public static void setHwEncoder(boolean enabled) {
        if (enabled) {
            VideoCodecHelper.enableHwEncoder();
        } else {
            VideoCodecHelper.disableHwEncoder();
        }
    }

    /**
     * Decoder counterpart of setHwEncoder; nothing in this class reads the decoder switch back.
     */
    public static void setHwDecoder(boolean enabled) {
        if (enabled) {
            VideoCodecHelper.enableHwDecoder();
        } else {
            VideoCodecHelper.disableHwDecoder();
        }
    }

    /**
     * Returns 4 when the hardware encoder is chosen and 1 otherwise. Flag 18 returns 4 before any
     * check. Forcing enables the encoder and then asks whether it is supported, so a forced device
     * can still get 1. Example: 640x480 = 307200 falls in the middle band.
     */
    public static int chooseCodecForSize(Context context, int width, int height) {
        // Flag 18 is checked before hwEncoderForced is read, so it returns 4 without asking
        // whether the encoder is supported.
        if (HwCodecCompat.hasFlag(18L)) {
            return 4;
        }
        boolean hwEnabled;
        if (hwEncoderForced.get()) {
            // 强制可用。
            VideoCodecHelper.enableHwEncoder();
            hwEnabled = VideoCodecHelper.isHwEncoderSupported();
        } else {
            // Example: 640x480 = 307200 lies between 200000 and 350000, so hardware level 7 or
            // higher with a network type other than 10 stays on software. At exactly 350000 the
            // middle band no longer applies and encoder support alone decides.
            long value = width * height;
            if (value <= 200000) {
                // 不超过 500*400 不使用硬件编码器。
                hwEnabled = false;
            } else if (value > 200000 && value < 350000 && HardwareLevel.getHardwareLevel() >= 7
                && NetworkTypeUtils.getNetworkType(context.getApplicationContext()) != 10) {
                // 介于 500*400 至 700*500 之间，硬件等级不低于 7 且网络类型不为 10 时不使用硬件编码器。
                hwEnabled = false;
            } else {
                hwEnabled = VideoCodecHelper.isHwEncoderSupported();
            }
        }
        return hwEnabled ? 4 : 1;
    }

    /**
     * With a hardware codec the result is always 11. Otherwise it depends on hardware level, and
     * unknown levels get 6.
     */
    public static int maxResolutionLevel(boolean hwCodec) {
        if (hwCodec) {
            return 11;
        }
        // Example: hardware level 2 or 3 caps at resolution level 4, which VideoSizeTable maps to
        // 352x288; the hardware codec's 11 maps to 1920x1080.
        switch (HardwareLevel.getHardwareLevel()) {
            case 1:
                return 3;
            case 2:
            case 3:
                return 4;
            case 4:
            case 5:
                return 5;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                return 6;
            default:
                return 6;
        }
    }

    /**
     * Only hardware levels 8 to 10 can reach 10, and only when the hardware encoder is used. The
     * network check after the switch lowers any level above 6 to 5 for software or 6 otherwise. As
     * a result, a forced encoder still drops unless the network type is 10 or 20.
     */
    public static int chooseResolutionLevel(Context context, boolean software) {
        int level;
        // Example: hardware level 9, not forced, network type 20 and a supported encoder give 10,
        // and the check below keeps 10 because the type is 20.
        switch (HardwareLevel.getHardwareLevel()) {
            case 1:
                level = 1;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                level = 4;
                break;
            case 6:
            case 7:
                level = 6;
                break;
            case 8:
            case 9:
            case 10:
                boolean hwEnabled;
                if (hwEncoderForced.get()) {
                    // 强制可用。
                    VideoCodecHelper.enableHwEncoder();
                    hwEnabled = VideoCodecHelper.isHwEncoderSupported();
                } else {
                    int networkType = NetworkTypeUtils.getNetworkType(context.getApplicationContext());
                    if (networkType == 10 || networkType == 20) {
                        hwEnabled = VideoCodecHelper.isHwEncoderSupported();
                    } else {
                        hwEnabled = false;
                    }
                }
                level = hwEnabled ? 10 : 6;
                break;
            default:
                level = 6;
                break;
        }
        // Read for every hardware level, including the forced branch that skipped the first read.
        // Only level 10 can exceed 6 here, so this step decides whether hardware levels 8 to 10
        // keep 1280x720.
        int networkType = NetworkTypeUtils.getNetworkType(context.getApplicationContext());
        if (level > 6) {
            // 网络类型不为 10 或 20 时降低等级
            if (networkType != 10 && networkType != 20) {
                level = software ? 5 : 6;
            }
        }
        if (level > 10) {
            // 高清采取降级处理
            level = software ? 6 : 10;
        }
        return level;
    }

    /**
     * Matches the value chooseCodecForSize returns when it picks the hardware encoder.
     */
    public static boolean isHardwareCodec(int codecType) {
        return codecType == 4;
    }

}
