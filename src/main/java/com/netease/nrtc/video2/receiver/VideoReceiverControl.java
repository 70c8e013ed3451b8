/*
 * Declares, as abstract methods only, the operations a subclass provides for the local video side:
 * preview and canvas setup, starting, switching and stopping the camera, send and render flags,
 * format, orientation, protocol, bitrate, frame rate and resolution, key-frame requests, encoder
 * restart, snapshots and disposal.
 */
package com.netease.nrtc.video2.receiver;

import android.view.SurfaceView;

import com.netease.nrtc.util.FitSize;
import com.netease.nrtc.video2.render2.SurfaceViewRender;

public abstract class VideoReceiverControl {
    public abstract void setPreviewDisplay(SurfaceView surfaceView);

    /**
     * Takes a render plus mirroring and scaling choices, and reports success as a boolean.
     */
    public abstract boolean setupCanvas(SurfaceViewRender render, boolean mirror, int scalingType);

    public abstract void stopCapture();

    public abstract int getVideoQuality();

    public abstract int getCameraId();

    public abstract boolean isRunning();

    public abstract boolean isSending();

    public abstract boolean takeSnapshot();

    public abstract boolean isHwEncoding();

    public abstract boolean isFrontCamera();

    public abstract boolean isFrameFilterEnabled();

    public abstract void switchCamera();

    public abstract void dispose();

    public abstract void setLiveMode(boolean liveMode);

    public abstract void setTargetSize(FitSize targetSize);

    public abstract void setFrameFilterEnabled(boolean enabled);

    public abstract void setBitrate(int kbps);

    public abstract void setCropBeforeSend(boolean crop);

    public abstract void setFormat(int format);

    public abstract void setDeviceOrientation(int orientation);

    public abstract void setSending(boolean sending);

    public abstract void setRendering(boolean enable);

    public abstract void setProtocol(int protocol);

    public abstract void setFrameRate(int fps);

    public abstract void setResolution(int width, int height);

    /**
     * Receives the transport engine as a raw long handle rather than an object.
     */
    public abstract void setRecTransport(long recEngine);

    public abstract void setLocalUid(long uid);

    public abstract void requestKeyFrame();

    public abstract void restartEncoder();

    /**
     * Takes camera facing, size and frame rate in one call, so an implementation can open the
     * camera in one step.
     */
    public abstract void startCapture(boolean preferFront, int width, int height, int fps);
}
