/*
 * An immutable width and height pair; toString renders 1280 by 720 as "1280x720".
 */
package com.netease.nrtc.util;

/**
 * A width and height, used for aspect ratios and frame sizes.
 */
public class FitSize {
    public final int width;
    public final int height;

    public FitSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
