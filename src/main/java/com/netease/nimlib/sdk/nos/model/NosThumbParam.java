/*
 * Public mutable settings for a thumbnail download: the type starts as Internal, and width and
 * height stay 0 until set.
 */
package com.netease.nimlib.sdk.nos.model;

/**
 * The thumbnail of an image to download instead of the image.
 */
public class NosThumbParam {
    public enum ThumbType {
        /**
         * Scaled to fit inside width x height.
         */
        Internal,
        /**
         * Scaled to cover width x height.
         */
        External,
        /**
         * Scaled to cover width x height, then cut to it around the centre.
         */
        Crop
    }

    public ThumbType thumb = ThumbType.Internal;

    public int width;

    public int height;
}
