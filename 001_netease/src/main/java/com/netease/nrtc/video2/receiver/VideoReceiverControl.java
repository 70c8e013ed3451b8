package com.netease.nrtc.video2.receiver;

import android.view.SurfaceView;

import com.netease.nrtc.util.FitSize;
import com.netease.nrtc.video2.render2.SurfaceViewRender;

/**
 * Holds no state or code, so every subclass decides threading, the order of setter calls relative
 * to start(), and what each setter does while paused or stopped.
 */
public abstract class VideoReceiverControl {
    public abstract void attachSurfaceView(SurfaceView surfaceView);

    public abstract boolean attachRender(SurfaceViewRender render, boolean mirror, int scalingType);

    public abstract void release();

    public abstract int getRotation();

    public abstract int getStatus();

    public abstract boolean hasRenderer();

    public abstract boolean isActive();

    public abstract boolean isDecoding();

    public abstract boolean isPaused();

    public abstract boolean isStarted();

    public abstract boolean isSurfaceReady();

    public abstract void pause();

    public abstract void resume();

    public abstract void setFullScreen(boolean renderFullScreen);

    public abstract void setListener(FitSize listener);

    public abstract void setLowLatency(boolean lowLatency);

    public abstract void setMaxBitrate(int kbps);

    public abstract void setMirror(boolean mirror);

    public abstract void setOrientation(int screenOrientation);

    public abstract void setPayloadType(int payloadType);

    public abstract void setReceiving(boolean receiving);

    public abstract void setRenderEnabled(boolean enable);

    public abstract void setRotation(int rotation);

    public abstract void setScalingMode(int scalingMode);

    public abstract void setSize(int width, int height);

    public abstract void setStartTime(long startTime);

    public abstract void setTimeOffset(long timeOffset);

    public abstract void start();

    public abstract void stop();

    /**
     * Takes full-screen flag, size and scaling mode in one call, so an implementation can apply
     * them as one layout change.
     */
    public abstract void updateLayout(boolean renderFullScreen, int width, int height, int scalingMode);
}
