/*
 * Picks a hardware H.264 codec from the platform codec list, caches whether one exists, and lets
 * callers switch hardware encoding or decoding off for video/avc. findHwEncoder and findHwDecoder
 * either return a name and color format taken from HwCodecCompat when its flag is set, or scan the
 * codec list for a codec of the wanted kind whose name starts with a whitelist prefix and which
 * offers one of the target color formats. prepareEncoders and prepareDecoders store the scan
 * outcome, which the is*Supported methods read lazily, and the disabled sets gate isHw*Supported
 * and isHw*Preferred. createCodec turns a found name into a MediaCodec, and all state is static
 * and shared by every caller.
 */
package com.netease.nrtc.video2.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.video2.HwCodecCompat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class VideoCodecHelper {
    private static final String TAG = "VideoCodecHelper_J";
    private static final String VIDEO_AVC = "video/avc";

    /**
     * Only VIDEO_AVC is ever stored here. findHwEncoder and findHwDecoder ignore these sets. Only
     * the isHw*Supported and isHw*Preferred methods read them.
     */
    private static Set disabledEncoders = new HashSet<String>();
    private static Set disabledDecoders = new HashSet<String>();
    /**
     * Three states: null means no scan has run yet, so isEncoderSupported or isDecoderSupported
     * will trigger one; true or false is the cached scan result.
     */
    private static Boolean encoderFound = null;
    private static Boolean decoderFound = null;
    /**
     * Entries are name prefixes matched with startsWith, so any codec whose name begins with one
     * of them passes and every other codec is skipped.
     */
    static final String[] decoderWhitelist = new String[]{"OMX.qcom."};
    static final String[] encoderWhitelist = new String[]{"OMX.qcom."};

    /**
     * Compared for exact equality with Build.MODEL, and only for video/avc in findHwEncoder;
     * decoder lookup does not consult this list.
     */
    private static final String[] blacklistedModels = new String[]{
            "SAMSUNG-SGH-I337",
            "Nexus 7",
            "Nexus 4",
            "MI 2S",
    };

    /**
     * Order sets priority: the find methods walk this list in the outer loop, so the first entry
     * here that the codec supports wins. If a codec lists SemiPlanar before Planar, Planar is
     * still chosen because it comes first in this list. Elements must be Integers, because the
     * find methods cast each one.
     */
    public static final List targetColorFormats = Arrays.asList(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar,
            2141391876);



    /**
     * Returns the first decoder, in platform list order, that supports mime, passes the whitelist
     * and offers a color from colorList, or null when none does.
     */
    static DecoderMatch findHwDecoder(final String mime, final String[] hardwareWhiteList, final List colorList) {
        // When the compat flag is set, the stored name and color are returned as they are, with no
        // API-level, whitelist or color check.
        if (HwCodecCompat.hasFlag(36L)) {
            return new DecoderMatch(HwCodecCompat.getDecoderName(), HwCodecCompat.getDecoderColorFormat());
        }
        // Below KitKat no scan runs, so hardware decoding is reported as unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return null;
        }
        // Get list of predefined codec info for platform
        MediaCodecInfo[] codecInfoList;
        // Before Lollipop the codecs are read one by one through the static index API; from
        // Lollipop on, an ALL_CODECS list instance supplies them as an array.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            codecInfoList = new MediaCodecInfo[MediaCodecList.getCodecCount()];
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                codecInfoList[i] = MediaCodecList.getCodecInfoAt(i);
            }
        } else {
            final MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            codecInfoList = codecList.getCodecInfos();
        }
        // Loop over all found codec configurations.
        for (final MediaCodecInfo codecInfo : codecInfoList) {
            if (!codecInfo.isEncoder()) {
                // Check if this configuration supports our mime type.
                boolean foundMatchingType = false;
                String name = null;
                for (String mimeType : codecInfo.getSupportedTypes()) {
                    if (mimeType.equals(mime)) {
                        foundMatchingType = true;
                        name = codecInfo.getName();
                        break;
                    }
                }
                if (!foundMatchingType) {
                    continue;
                }
                // name is non-null here because foundMatchingType is true only after name is
                // assigned.
                OrcTrace.logDebug(TAG, "hw candidate decoder " + name);

                // Check if the decoder is on the white list.
                boolean inWhiteList = false;
                for (String confPrefix : hardwareWhiteList) {
                    if (name.startsWith(confPrefix)) {
                        inWhiteList = true;
                        break;
                    }
                }
                if (!inWhiteList) {
                    continue;
                }

                // Get supported color formats and match to target list.
                MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mime);
                // The first color match ends the whole search, so later codecs are never examined
                // even if they match too.
                for (Object object : colorList) {
                    int targetCol = (Integer) object;
                    for (int codecCol : caps.colorFormats) {
                        if (codecCol == targetCol) {
                            OrcTrace.logDebug(TAG, "Found target decoder " + name + ". Color: 0x" + Integer.toHexString(codecCol));
                            return new DecoderMatch(name, codecCol);
                        }

                    }
                }
            }
        }
        return null; // No HW decoder.
    }

    static final class DecoderMatch {
        public final String name;
        public final int colorFormat;

        public DecoderMatch(final String name, final int colorFormat) {
            this.name = name;
            this.colorFormat = colorFormat;
        }
    }

    /**
     * Same search as findHwDecoder but over encoders, with a model blacklist checked before any
     * scan; the override flag bypasses even the blacklist.
     */
    static EncoderMatch findHwEncoder(final String mime, final String[] hardwareWhiteList, final List colorList) {
        if (HwCodecCompat.hasFlag(18L)) {
            return new EncoderMatch(HwCodecCompat.getEncoderName(), HwCodecCompat.getEncoderColorFormat());
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return null;
        }

        // A blacklisted model gets null for H.264 without the codec list being read at all.
        if (mime.equals(VIDEO_AVC) && Arrays.asList(blacklistedModels).contains(Build.MODEL)) {
            OrcTrace.logInfo(TAG, "Model: " + Build.MODEL + " has black listed H.264 encoder.");
            return null;
        }

        // Get list of predefined codec info for platform
        MediaCodecInfo[] codecInfoList;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            codecInfoList = new MediaCodecInfo[MediaCodecList.getCodecCount()];
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                codecInfoList[i] = MediaCodecList.getCodecInfoAt(i);
            }
        } else {
            final MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            codecInfoList = codecList.getCodecInfos();
        }
        // Loop over all found codec configurations.
        for (final MediaCodecInfo codecInfo : codecInfoList) {
            if (!codecInfo.isEncoder()) {
                continue;
            }
            // Check if this configuration supports our mime type.
            boolean foundMatchingType = false;
            String name = null;
            for (String mimeType : codecInfo.getSupportedTypes()) {
                if (mimeType.equals(mime)) {
                    foundMatchingType = true;
                    name = codecInfo.getName();
                    break;
                }
            }
            if (!foundMatchingType) {
                continue;
            }
            OrcTrace.logDebug(TAG, "hw candidate encoder " + name);

            // Check if default encoder is on white list.
            boolean inWhiteList = false;
            for (String confPrefix : hardwareWhiteList) {
                if (name.startsWith(confPrefix)) {
                    inWhiteList = true;
                    break;
                }
            }
            if (!inWhiteList) {
                continue;
            }

            // Get supported color formats and match to target list.
            MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mime);
            for (Object object : colorList) {
                int targetCol = (Integer) object;
                for (int codecCol : caps.colorFormats) {
                    if (codecCol == targetCol) {
                        OrcTrace.logDebug(TAG, "Found target hw encoder for mime "
                                + mime + " : " + name + ". Color: 0x" + Integer.toHexString(codecCol));
                        return new EncoderMatch(name, codecCol);
                    }
                }
            }
        }
        return null; // No HW encoder.
    }

    static final class EncoderMatch {
        public final String name;
        public final int colorFormat;

        public EncoderMatch(final String name, final int colorFormat) {
            this.name = name;
            this.colorFormat = colorFormat;
        }
    }

    public static void disableHwEncoder() {
        OrcTrace.logInfo(TAG, "HW H264 encoding is disabled.");
        // A Set is used, so repeated disable calls keep a single entry and one enableHwEncoder
        // call undoes them all.
        disabledEncoders.add(VIDEO_AVC);
    }

    public static void enableHwEncoder() {
        disabledEncoders.remove(VIDEO_AVC);
    }

    public static boolean isHwEncoderSupported() {
        // The disabled check comes first, so a disabled encoder returns false without ever
        // triggering a codec scan.
        return !disabledEncoders.contains(VIDEO_AVC) && isEncoderSupported();
    }

    /**
     * Uses the result of the last prepareEncoders scan; the first call scans if none ran yet.
     */
    public static boolean isEncoderSupported() {
        if (encoderFound == null) {
            prepareEncoders();
        }
        // Unboxed here, so encoderFound is non-null at this point because prepareEncoders always
        // assigns it.
        return encoderFound;
    }

    public static boolean isDecoderSupported() {
        if (decoderFound == null) {
            prepareDecoders();
        }
        return decoderFound;
    }

    /**
     * Scans the codec list once for a usable hardware encoder and keeps the answer.
     */
    public static void prepareEncoders() {
        // Calling this again rescans and overwrites the cached answer; the is*Supported methods
        // reuse whatever was stored last.
        encoderFound = findHwEncoder(VIDEO_AVC, encoderWhitelist, targetColorFormats) != null;
    }

    public static void prepareDecoders() {
        decoderFound = findHwDecoder(VIDEO_AVC, decoderWhitelist, targetColorFormats) != null;
    }

    /**
     * Hardware is preferred unless the software mode switched it off.
     */
    public static boolean isHwEncoderPreferred() {
        return !disabledEncoders.contains(VIDEO_AVC);
    }

    public static boolean isHwDecoderPreferred() {
        return !disabledDecoders.contains(VIDEO_AVC);
    }

    public static void disableHwDecoder() {
        OrcTrace.logInfo(TAG, "HW H264 decoding is disabled");
        disabledDecoders.add(VIDEO_AVC);
    }

    public static void enableHwDecoder() {
        disabledDecoders.remove(VIDEO_AVC);
    }

    public static boolean isHwDecoderSupported() {
        return !disabledDecoders.contains(VIDEO_AVC) && isDecoderSupported();
    }

    /**
     * Returns null instead of throwing when the platform cannot create the named codec, so callers
     * must null-check the result.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static MediaCodec createCodec(String name) {
        try {
            OrcTrace.logInfo(TAG, "create hw codec -> " + name);
            return MediaCodec.createByCodecName(name);
        } catch (Exception e) {
            OrcTrace.logError(TAG, "create hw encoder error -> " + e.getMessage());
            return null;
        }
    }
}
