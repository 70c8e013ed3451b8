package com.netease.media;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the audio helpers of the SDK maker's media library, which can't be had: tells an
 * AAC file (ADTS frames) by its first frame header.
 */
public final class AudioFileUtil {
    private AudioFileUtil() {
    }

    /**
     * Whether the file starts with an ADTS frame header (12-bit sync word 0xFFF, layer 0).
     */
    public static boolean isAacFile(String path) {
        byte[] header = readHeader(path);
        return header != null && (header[0] & 0xFF) == 0xFF && (header[1] & 0xF6) == 0xF0;
    }

    /**
     * The first 7 bytes of the file (an ADTS header), or null when it is shorter or unreadable.
     */
    public static byte[] readHeader(String path) {
        byte[] header = new byte[7];
        try (InputStream in = new FileInputStream(path)) {
            int read = 0;
            int n;
            while (read < header.length && (n = in.read(header, read, header.length - read)) > 0) {
                read += n;
            }
            return read == header.length ? header : null;
        } catch (IOException e) {
            return null;
        }
    }
}
