/*
 * Immutable width and height pair, one entry of VideoSizeTable.
 */
package com.netease.nrtc.video2.engine;

/**
 * 采集分辨率
 */
public final class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
