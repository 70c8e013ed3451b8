package com.netease.nrtc.video2;

import android.app.ActivityManager;
import android.content.Context;

import com.netease.nrtc.util.pool.FramePool;
import com.netease.nrtc.video2.engine.EngineCallback;
import com.netease.nrtc.video2.gl.EglBase;
import com.netease.nrtc.video2.receiver.VideoReceiverBase;
import com.netease.nrtc.video2.render2.SurfaceViewRender;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 远端视频数据接收器管理类
 */
public final class VideoReceiverManager {

    /**
     * 用户ID到视频接收器的映射
     */
    public Map receivers;
    /**
     * 是否允许接收视频数据
     */
    public AtomicBoolean enabled;
    /**
     * 接收器映射的读写锁
     */
    public ReentrantReadWriteLock receiversLock;
    /**
     * OpenGL相关上下文
     */
    public EglBase.Context eglContext;
    public EngineCallback receiverFactory;
    /**
     * 环境上下文
     */
    public Context context;

    public FramePool receiverCache;
    public AtomicInteger nextId;

    public VideoReceiverManager(Context context, EglBase.Context eglContext, EngineCallback receiverFactory) {
        // Lookups pass a boxed long, so keys must be stored as Long; an Integer key would never
        // match.
        receivers = new HashMap<>();
        nextId = new AtomicInteger(0);
        enabled = new AtomicBoolean(true);
        receiversLock = new ReentrantReadWriteLock();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 缓存上限为应用内存上限的八分之一
        int memorySize = 1024 * 1024 * activityManager.getMemoryClass() / 8;
        // getMemoryClass is in megabytes, so a 256 MB limit gives a 32 MB pool (33554432 bytes).
        receiverCache = new FramePool(BufferedFrame.class, memorySize);
        this.receiverFactory = receiverFactory;
        this.context = context;
        this.eglContext = eglContext;
    }

    /**
     * Queries the user's receiver; false if there is none
     */
    public final boolean isFrameReady(long userId) {
        try {
            // The read lock lets lookups run in parallel. It stays held while the receiver is
            // called, so anything taking the write lock waits until the call returns.
            receiversLock.readLock().lock();
            VideoReceiverBase receiver = (VideoReceiverBase) receivers.get(userId);
            if (receiver == null) {
                return false;
            }
            // Reports the receiver's isReceiving state.
            return receiver.isReceiving();
        } finally {
            receiversLock.readLock().unlock();
        }
    }

    /**
     * Queries the user's receiver; false if there is none
     */
    public final boolean hasPendingFrame(long userId) {
        try {
            receiversLock.readLock().lock();
            VideoReceiverBase receiver = (VideoReceiverBase) receivers.get(userId);
            if (receiver == null) {
                return false;
            }
            // Returns whatever receiver.requestKeyFrame returns, and that call is made on every
            // query.
            return receiver.requestKeyFrame();
        } finally {
            receiversLock.readLock().unlock();
        }
    }

    /**
     * Queries the user's receiver; false if there is none
     */
    public final boolean isStopped(long userId) {
        try {
            receiversLock.readLock().lock();
            VideoReceiverBase receiver = (VideoReceiverBase) receivers.get(userId);
            if (receiver == null) {
                return false;
            }
            // Reports the receiver's isHardwareDecoding state.
            return receiver.isHardwareDecoding();
        } finally {
            receiversLock.readLock().unlock();
        }
    }

    /**
     * Attach a surface render to the user's receiver
     */
    public final boolean startRender(long userId, SurfaceViewRender surfaceRender, boolean cropToFit, int zorder) {
        try {
            receiversLock.readLock().lock();
            VideoReceiverBase receiver = (VideoReceiverBase) receivers.get(userId);
            if (receiver == null) {
                // Unlike the query methods, a missing receiver here is an error rather than false.
                throw new RuntimeException("can not find user " + userId + " video receiver");
            }
            return receiver.attachRender(surfaceRender, cropToFit, zorder);
        } finally {
            receiversLock.readLock().unlock();
        }
    }
}
