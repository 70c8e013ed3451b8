/*
 * Each instance takes the next value of a shared counter, so handles are 1, 2, 3 in creation order
 * and never repeat within the process.
 */
package com.netease.nrtc.video2.render2;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native renderer that draws decoded frames into a SurfaceViewRender. The media
 * library that draws is not in this repo, so nativeRenderer is only a distinct non-zero handle for
 * VideoNative.registerRender (0 unbinds); dispose sets it back to 0.
 */
public final class VideoRenderer {
    /**
     * AtomicLong keeps handles distinct when renderers are built on several threads.
     */
    private static final AtomicLong nextHandle = new AtomicLong(1);

    public long nativeRenderer;

    public VideoRenderer(SurfaceViewRender render) {
        this.nativeRenderer = nextHandle.getAndIncrement();
    }

    public void dispose() {
        // A disposed renderer holds 0; its old number is not handed out again.
        nativeRenderer = 0;
    }
}
