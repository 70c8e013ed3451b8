/*
 * Turns a resolution level into a capture size by indexing a fixed table in ascending size order
 * and clamping out-of-range levels to its ends.
 */
package com.netease.nrtc.video2.engine;

/**
 * 分辨率等级到采集分辨率的映射，等级 1 至 11，越大越清晰。
 * VideoQualityPolicy gives level 1 for low quality, 4 medium, 5 high, 6 for 480P, 10 for 720P, and
 * 11 is the largest size a hardware codec takes.
 */
public final class VideoSizeTable {
    /**
     * Row order is the level order, so inserting a row shifts every level after it.
     */
    private static final VideoSize[] SIZES = {
            new VideoSize(176, 144),
            new VideoSize(240, 160),
            new VideoSize(320, 240),
            new VideoSize(352, 288),
            new VideoSize(480, 360),
            new VideoSize(640, 480),
            new VideoSize(800, 480),
            new VideoSize(960, 540),
            new VideoSize(1024, 576),
            new VideoSize(1280, 720),
            new VideoSize(1920, 1080),
    };

    /**
     * Levels below 1 give the smallest size and levels above 11 the largest.
     */
    public static VideoSize get(int level) {
        // Example: level 6 gives index 5, which is 640x480.
        int index = Math.max(1, Math.min(SIZES.length, level)) - 1;
        return SIZES[index];
    }
}
