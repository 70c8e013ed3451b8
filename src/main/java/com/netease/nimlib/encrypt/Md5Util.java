/*
 * Computes the MD5 digest of a file, reading it 8 KB at a time so large files are never held in
 * memory whole. It returns the digest as a hex string, or null on any read or digest failure.
 */
package com.netease.nimlib.encrypt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex.
 */
public final class Md5Util {
    private Md5Util() {
    }

    /**
     * The MD5 of the file's bytes, or null when it can't be read.
     */
    public static String getFileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xFF turns a negative byte into 0–255 before formatting, so -1
                // gives ff and 10 gives 0a. Every byte yields exactly two digits, 32 in all.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
