/*
 * Declares the calls of a capture source: initialize takes a texture helper, context, FrameSink
 * and SurfaceView, and configure and reconfigure take width, height and fps.
 */
package com.netease.nrtc.video2.capture;

import android.content.Context;
import android.view.SurfaceView;

import com.netease.nrtc.video2.gl.SurfaceTextureHelper;

public interface SurfaceHandler {

    void configure(int width, int height, int fps);

    void stopCapture() throws InterruptedException;

    void initialize(SurfaceTextureHelper helpers, Context context, FrameSink frames, SurfaceView surface);

    void reconfigure(int width, int height, int fps);

    void dispose();
}
