/*
 * Describes a capture format as width, height and a FrameRate, with equality and hashing over
 * those three. The preview image format is chosen once in the constructor from HwCodecCompat.
 */
package com.netease.nrtc.video2.capture;

import android.graphics.ImageFormat;

import com.netease.nrtc.video2.HwCodecCompat;

public final class VideoFormat {
    public final int width;
    public final int height;
    /**
     * Defaults to NV21 and is replaced by HwCodecCompat.getPreviewFormat() when flag 1 is set.
     * imageFormat is not used in equals, hashCode or toString, so formats that differ only in
     * imageFormat compare equal.
     */
    public int imageFormat = ImageFormat.NV21;
    public final FrameRate rate;

    public VideoFormat(int width, int height, FrameRate rate) {
        this.width = width;
        this.height = height;
        this.rate = rate;
        // The flag is read only here, so a later flag change does not update formats that already
        // exist.
        if (HwCodecCompat.hasFlag(1L)) {
            imageFormat = HwCodecCompat.getPreviewFormat();
        }
    }

    public final String toString() {
        // Example: 640x480 with FrameRate(30000, 1000) prints "640x480@[30.0:1.0]".
        return this.width + "x" + this.height + "@" + this.rate;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof VideoFormat)) {
            return false;
        } else {
            VideoFormat format = (VideoFormat)obj;
            // Checks the same fields that hashCode uses, so formats that are equal also get the
            // same hash.
            return this.width == format.width && this.height == format.height && this.rate.equals(format.rate);
        }
    }

    public final int hashCode() {
        return ((65497 * this.width + this.height) * 251 + 1) + this.rate.hashCode();
    }

    public static final class FrameRate {
        /**
         * Both fields are public and mutable, and changing them changes the equals and hashCode of
         * this rate and of any VideoFormat that holds it.
         */
        public int numerator;
        public int denominator;

        public FrameRate(int numerator, int denominator) {
            this.numerator = numerator;
            this.denominator = denominator;
        }

        public final String toString() {
            // Each field is divided by 1000 for display, so FrameRate(15000, 1000) prints
            // "[15.0:1.0]".
            return new StringBuilder().append("[").append((float)this.numerator / 1000F).append(":").append((float)this.denominator / 1000F).append("]").toString();
        }

        public final boolean equals(Object obj) {
            if (!(obj instanceof FrameRate)) {
                return false;
            } else {
                FrameRate rates = (FrameRate)obj;
                return this.numerator == rates.numerator && this.denominator == rates.denominator;
            }
        }

        public final int hashCode() {
            // Uses both fields, like equals.
            return 1 + 65537 * this.numerator + this.denominator;
        }
    }
}
