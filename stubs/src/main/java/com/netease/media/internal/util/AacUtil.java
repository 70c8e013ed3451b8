package com.netease.media.internal.util;

import com.netease.media.AudioFileUtil;

/**
 * Stand-in for the AAC helper of the SDK maker's media library, which can't be had: reads the
 * sample rate from the file's first ADTS header.
 */
public final class AacUtil {
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private AacUtil() {
    }

    /**
     * The sample rate of the ADTS header's frequency index, or -1 when the file has no valid one.
     */
    public static int GetSampleRate(String path) {
        byte[] header = AudioFileUtil.readHeader(path);
        if (header == null) {
            return -1;
        }
        int index = (header[2] >> 2) & 0x0F;
        return index < RATES.length ? RATES[index] : -1;
    }
}
