package com.netease.nrtc.video2.engine;

import android.content.Context;

import com.netease.nrtc.engine.MediaEngine;
import com.netease.nrtc.rec.LocalUidListener;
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
public final class VideoEngine2 implements LocalUidListener {

    /**
     * Channel ids equal to this value go to the sender; every other id is looked up in the
     * receiver map.
     */
    public long localUid;

    public VideoReceiverControl engineImpl = null;

    public VideoReceiverManager channels = null;

    public EglBase eglBase = EglBase.create();

    /**
     * The sender and the receiver manager get their EGL context from the same EglBase instance.
     */
    public VideoEngine2(Context context, MediaEngine media, EngineCallback receiverCallback) {
        EglBase.Context eglContext = eglBase.getEglBaseContext();
        engineImpl = new VideoSender(context, eglContext, media, receiverCallback);
        channels = new VideoReceiverManager(context, eglBase.getEglBaseContext(), receiverCallback);
        OrcTrace.logInfo("VideoEngine2_J", "video engine 2 create");
    }

    /**
     * A receiver is created only if none exists for the channel, so repeated calls do nothing. A
     * new receiver copies the manager's stored orientation and mirror so it matches the receivers
     * already running. The write lock is needed because the map changes.
     */
    public final void addChannel(long channel, int recvSsrc) {
        VideoReceiverManager manager = channels;
        try {
            manager.lock.writeLock().lock();
            if (!manager.receivers.containsKey(channel)) {
                VideoReceiverBase receiver = new VideoReceiver(manager.context, manager.eglContext,
                        manager.framePool, manager.callback, channel, recvSsrc);
                manager.receivers.put(channel, receiver);
                receiver.setOrientation(manager.deviceOrientation.get());
                receiver.setMirror(manager.mirror.get());
            }
        } finally {
            manager.lock.writeLock().unlock();
        }
    }

    /**
     * Removing an unknown channel does nothing. The receiver is released while the write lock is
     * still held, so no reader can reach it during release.
     */
    public final void removeChannel(long channel) {
        VideoReceiverManager manager = channels;
        try {
            manager.lock.writeLock().lock();
            VideoReceiverBase receiver = (VideoReceiverBase) manager.receivers.remove(Long.valueOf(channel));
            if (receiver != null) {
                receiver.release();
            }
        } finally {
            manager.lock.writeLock().unlock();
        }
    }

    /**
     * The local uid goes to the sender, and other ids go to their receiver. Unknown ids are
     * ignored. A read lock is enough because only the entry is read.
     */
    public final void setChannelRotation(long channel, int rotation) {
        if (channel == localUid) {
            engineImpl.setOrientation(rotation);
        } else {
            VideoReceiverManager manager = channels;
            try {
                manager.lock.readLock().lock();
                VideoReceiverBase receiver = (VideoReceiverBase) manager.receivers.get(channel);
                if (receiver != null) {
                    receiver.setRotation(rotation);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        }
    }

    /**
     * Routed the same way as setChannelRotation.
     */
    public final void setChannelRenderMode(long channel, int mode) {
        if (channel == localUid) {
            engineImpl.setRotation(mode);
        } else {
            VideoReceiverManager manager = channels;
            try {
                manager.lock.readLock().lock();
                VideoReceiverBase receiver = (VideoReceiverBase) manager.receivers.get(channel);
                if (receiver != null) {
                    receiver.setRenderMode(mode);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        }
    }

    public final void setChannelMute(long channel) {
        if (channel == localUid) {
            engineImpl.setRenderEnabled(true);
        } else {
            VideoReceiverManager manager = channels;
            try {
                manager.lock.readLock().lock();
                VideoReceiverBase receiver = (VideoReceiverBase) manager.receivers.get(channel);
                if (receiver != null) {
                    receiver.setRenderEnabled(true);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        }
    }

    public final void setChannelUnmute(long channel) {
        if (channel == localUid) {
            engineImpl.setRenderEnabled(false);
        } else {
            VideoReceiverManager manager = channels;
            try {
                manager.lock.readLock().lock();
                VideoReceiverBase receiver = (VideoReceiverBase) manager.receivers.get(channel);
                if (receiver != null) {
                    receiver.setRenderEnabled(false);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        }
    }

    public final void startLocalPreview() {
        engineImpl.setReceiving(true);
    }

    public final void stopLocalPreview() {
        engineImpl.setReceiving(false);
    }

    /**
     * Only the receiver map is consulted, so this never reaches the sender. Unknown channels are
     * ignored.
     */
    public final void startRemoteRender(long channel) {
        VideoReceiverManager manager = channels;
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
        VideoReceiverManager manager = channels;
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
    public final void setLocalUid(long id) {
        engineImpl.setPayloadType(id);
    }

    /**
     * Receivers are updated and the stored orientation is set under one lock. addChannel reads
     * that value under the write lock, so a receiver added at the same time either gets this
     * loop's update or reads the new value.
     */
    public final void setLocalRotation(int rotation) {
        engineImpl.setDeviceOrientation(rotation);
        VideoReceiverManager manager = channels;
        try {
            manager.lock.readLock().lock();
            for (VideoReceiverBase receiver : (Collection<VideoReceiverBase>) manager.receivers.values()) {
                receiver.setOrientation(rotation);
            }
            manager.deviceOrientation.set(rotation);
        } finally {
            manager.lock.readLock().unlock();
        }
    }

    /**
     * Same locking rule as setLocalRotation. The mirror applies only to receivers, not to the
     * sender.
     */
    public final void setLocalMirror(boolean mirror) {
        VideoReceiverManager manager = channels;
        try {
            manager.lock.readLock().lock();
            for (VideoReceiverBase receiver : (Collection<VideoReceiverBase>) manager.receivers.values()) {
                receiver.setMirror(mirror);
            }
            manager.mirror.set(mirror);
        } finally {
            manager.lock.readLock().unlock();
        }
    }

    public final void setLocalMute(boolean mute) {
        engineImpl.setMirror(mute);
    }

    /**
     * Pausing acts only on the sender. Resuming does not touch the sender; it refreshes the codec
     * of every current receiver.
     */
    public final void setLocalPaused(boolean paused) {
        if (paused) {
            engineImpl.pause();
        } else {
            VideoReceiverManager manager = channels;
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

    public final void setLocalRenderMode(int mode) {
        engineImpl.setScalingMode(mode);
    }

}
