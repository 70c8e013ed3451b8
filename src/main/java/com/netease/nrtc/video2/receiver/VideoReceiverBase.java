/*
 * Declares only abstract methods and holds no state, so each subclass, such as VideoReceiver, sets
 * the threading and the order in which these calls are valid.
 */
package com.netease.nrtc.video2.receiver;

import com.netease.nrtc.video2.render2.SurfaceViewRender;

/**
 * Per-peer receiver contract: onPacket feeds packet bytes in, attachRender picks where decoded
 * frames are drawn, and release releases everything.
 */
public abstract class VideoReceiverBase {
    /**
     * VideoReceiver returns false only when the render cannot claim the peer id.
     */
    public abstract boolean attachRender(SurfaceViewRender render, boolean mirror, int scalingType);

    public abstract void release();

    public abstract boolean isHardwareDecoding();

    public abstract boolean isReceiving();

    public abstract boolean isRendering();

    /**
     * In VideoReceiver, packets arriving while receiving is off are ignored, and the protocol
     * version set beforehand picks the parser.
     */
    public abstract void onPacket(int seq, byte[] data, int len);

    public abstract void refreshCodec();

    public abstract boolean takeSnapshot();

    public abstract void setAutoRotate(boolean autoRotate);

    public abstract void setDeviceOrientation(int orientation);

    public abstract void setFormat(int format);

    public abstract void setProtocolVersion(int protocolVersion);

    public abstract void setReceiving(boolean receiving);

    public abstract void setRendering(boolean rendering);
}
