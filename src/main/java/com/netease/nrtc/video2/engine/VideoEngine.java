/*
 * Routes video control calls either to the single local sender or to remote receivers kept per
 * channel in a VideoReceiverManager map. Per-channel calls compare the channel with localUid: a
 * match goes to the sender, and any other id is looked up under the manager's read lock and
 * skipped if it has no receiver. Adding or removing a channel takes the write lock because the map
 * changes. Orientation and auto rotation are pushed to every current receiver and also stored in
 * the manager, so addChannel can hand them to receivers created later.
 */
package com.netease.nrtc.video2.engine;

import android.content.Context;

import com.netease.nrtc.engine.MediaEngine;
import com.netease.nrtc.rec.RecEngineConsumer;
import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.video2.VideoReceiverManager;
import com.netease.nrtc.video2.gl.EglBase;
import com.netease.nrtc.video2.receiver.VideoReceiver;
import com.netease.nrtc.video2.receiver.VideoReceiverBase;
import com.netease.nrtc.video2.receiver.VideoReceiverControl;
import com.netease.nrtc.video2.receiver.VideoSender;

import java.util.Collection;

/**
 * 视频引擎二期实现。
 * {@link VideoReceiverControl} 作为本地发送模块。
 * {@link VideoReceiverManager} 管理远端接收模块。
 */
public final class VideoEngine implements RecEngineConsumer {

    /**
     * The id that selects the sender in per-channel calls. It stays 0 until it is set, so until
     * then channel 0 counts as local.
     */
    public long localUid;

    public VideoReceiverControl engineImpl = null;

    public VideoReceiverManager receiverManager = null;

    /**
     * Built when the field is initialized, before the constructor body runs, so its GL context is
     * ready for both the sender and the manager.
     */
    public EglBase renderResources = EglBase.create();

    public VideoEngine(Context context, MediaEngine media, EngineCallback receiverCallback) {
        EglBase.Context eglContext = renderResources.getEglBaseContext();
        // The sender and the receiver manager share the same callback, so events from both sides
        // reach one EngineCallback.
        engineImpl = new VideoSender(context, eglContext, media, receiverCallback);
        receiverManager = new VideoReceiverManager(context, renderResources.getEglBaseContext(), receiverCallback);
        OrcTrace.logInfo("VideoEngine2_J", "video engine 2 create");
    }

    /**
     * A receiver is created only if none exists for the channel, so repeated calls do nothing. A
     * new receiver copies the manager's stored orientation and auto rotation so it matches the receivers
     * already running. The write lock is needed because the map changes.
     */
    public final void addChannel(long channel, int recvSsrc) {
        VideoReceiverManager manager = receiverManager;
        try {
            manager.lock.writeLock().lock();
            if (!manager.receivers.containsKey(channel)) {
                VideoReceiverBase receiver = new VideoReceiver(manager.context, manager.eglContext,
                        manager.framePool, manager.callback, channel, recvSsrc);
                manager.receivers.put(channel, receiver);
                receiver.setDeviceOrientation(manager.deviceOrientation.get());
                receiver.setAutoRotate(manager.autoRotate.get());
            }
        } finally {
            manager.lock.writeLock().unlock();
        }
    }

    public final void removeChannel(long channel) {
        VideoReceiverManager manager = receiverManager;
        try {
            manager.lock.writeLock().lock();
            // Removal and release both happen under the write lock, so no setter call from this
            // class that holds the read lock can be touching the receiver while it is released.
            VideoReceiverBase receiver = (VideoReceiverBase) manager.receivers.remove(channel);
            if (receiver != null) {
                receiver.release();
            }
        } finally {
            manager.lock.writeLock().unlock();
        }
    }

    public final void setChannelCodec(long channel, int format) {
        // Only remote ids reach the map. An id that has no receiver is ignored without any error.
        if (channel == localUid) {
            engineImpl.setFormat(format);
        } else {
            VideoReceiverManager manager = receiverManager;
            try {
                // A read lock is enough because the map is only read, and holding it stops
                // removeChannel from releasing the receiver mid-call.
                manager.lock.readLock().lock();
                VideoReceiverBase receiver = (VideoReceiverBase) manager.receivers.get(channel);
                if (receiver != null) {
                    receiver.setFormat(format);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        }
    }

    /**
     * Routed the same way as setChannelCodec.
     */
    public final void setChannelProtocol(long channel, int protocolVersion) {
        if (channel == localUid) {
            engineImpl.setProtocol(protocolVersion);
        } else {
            VideoReceiverManager manager = receiverManager;
            try {
                manager.lock.readLock().lock();
                VideoReceiverBase receiver = (VideoReceiverBase) manager.receivers.get(channel);
                if (receiver != null) {
                    receiver.setProtocolVersion(protocolVersion);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        }
    }

    public final void startChannel(long channel) {
        if (channel == localUid) {
            engineImpl.setRendering(true);
        } else {
            VideoReceiverManager manager = receiverManager;
            try {
                manager.lock.readLock().lock();
                VideoReceiverBase receiver = (VideoReceiverBase) manager.receivers.get(channel);
                if (receiver != null) {
                    receiver.setRendering(true);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        }
    }

    /**
     * Counterpart of startChannel: it turns rendering off on the sender or on the matching
     * receiver.
     */
    public final void stopReceive(long channel) {
        if (channel == localUid) {
            engineImpl.setRendering(false);
        } else {
            VideoReceiverManager manager = receiverManager;
            try {
                manager.lock.readLock().lock();
                VideoReceiverBase receiver = (VideoReceiverBase) manager.receivers.get(channel);
                if (receiver != null) {
                    receiver.setRendering(false);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        }
    }

    public final void startLocalPreview() {
        // Changes only the sender's sending state and leaves the receivers unchanged.
        engineImpl.setSending(true);
    }

    public final void stopLocalPreview() {
        engineImpl.setSending(false);
    }

    /**
     * Unlike startChannel, this has no localUid check, so every id is looked up only in the
     * receiver map.
     */
    public final void startRemoteRender(long channel) {
        VideoReceiverManager manager = receiverManager;
        try {
            manager.lock.readLock().lock();
            VideoReceiverBase receiver = (VideoReceiverBase) manager.receivers.get(channel);
            if (receiver != null) {
                receiver.setReceiving(true);
            }
        } finally {
            manager.lock.readLock().unlock();
        }
    }

    public final void stopRemoteRender(long channel) {
        VideoReceiverManager manager = receiverManager;
        try {
            manager.lock.readLock().lock();
            VideoReceiverBase receiver = (VideoReceiverBase) manager.receivers.get(channel);
            if (receiver != null) {
                receiver.setReceiving(false);
            }
        } finally {
            manager.lock.readLock().unlock();
        }
    }

    @Override
    public final void setRecEngine(long recEngine) {
        // Only the sender gets the recording transport handle.
        engineImpl.setRecTransport(recEngine);
    }

    public final void setLocalRotation(int rotation) {
        // Unlike setRotateBeforeRender, orientation also goes to the sender.
        engineImpl.setDeviceOrientation(rotation);
        VideoReceiverManager manager = receiverManager;
        try {
            manager.lock.readLock().lock();
            for (VideoReceiverBase receiver : (Collection<VideoReceiverBase>) manager.receivers.values()) {
                receiver.setDeviceOrientation(rotation);
            }
            // The stored value is written under the read lock, while addChannel reads it under the
            // write lock. A channel added at the same time is therefore either updated by the loop
            // or copies the new value, never missed.
            manager.deviceOrientation.set(rotation);
        } finally {
            manager.lock.readLock().unlock();
        }
    }

    /**
     * Same locking rule as setLocalRotation. The auto rotation applies only to receivers, not to the
     * sender.
     */
    public final void setRotateBeforeRender(boolean autoRotate) {
        VideoReceiverManager manager = receiverManager;
        try {
            manager.lock.readLock().lock();
            for (VideoReceiverBase receiver : (Collection<VideoReceiverBase>) manager.receivers.values()) {
                receiver.setAutoRotate(autoRotate);
            }
            // Stored for the same reason as the orientation, so receivers created later by
            // addChannel start with this value.
            manager.autoRotate.set(autoRotate);
        } finally {
            manager.lock.readLock().unlock();
        }
    }

    public final void setCropBeforeSend(boolean crop) {
        engineImpl.setCropBeforeSend(crop);
    }

    /**
     * The encoder restart acts only on the sender. The decoder restart does not touch the sender;
     * it refreshes the codec of every current receiver.
     */
    public final void restartCodec(boolean encoder) {
        if (encoder) {
            engineImpl.restartEncoder();
        } else {
            VideoReceiverManager manager = receiverManager;
            try {
                manager.lock.readLock().lock();
                for (VideoReceiverBase receiver : (Collection<VideoReceiverBase>) manager.receivers.values()) {
                    receiver.refreshCodec();
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        }
    }

    /**
     * Only the sender's frame rate changes; the receivers are not touched.
     */
    public final void setFrameRate(int fps) {
        engineImpl.setFrameRate(fps);
    }

}
