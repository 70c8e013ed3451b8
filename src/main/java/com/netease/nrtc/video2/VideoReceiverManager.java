package com.netease.nrtc.video2;

import android.app.ActivityManager;
import android.content.Context;
import android.os.HandlerThread;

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
     * 新建接收器沿用的自动旋转设置
     */
    public AtomicBoolean autoRotate;
    /**
     * 接收器映射的读写锁
     */
    public ReentrantReadWriteLock lock;
    /**
     * OpenGL相关上下文
     */
    public EglBase.Context eglContext;
    public EngineCallback callback;
    /**
     * 环境上下文
     */
    public Context context;

    public FramePool framePool;
    public AtomicInteger deviceOrientation;
    /**
     * Started with the manager and quit by the engine on dispose. Each receiver decodes on its
     * own thread.
     */
    public HandlerThread worker;

    public VideoReceiverManager(Context context, EglBase.Context eglContext, EngineCallback callback) {
        // Lookups pass a boxed long, so keys must be stored as Long; an Integer key would never
        // match.
        receivers = new HashMap<>();
        deviceOrientation = new AtomicInteger(0);
        autoRotate = new AtomicBoolean(true);
        lock = new ReentrantReadWriteLock();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 缓存上限为应用内存上限的八分之一
        int memorySize = 1024 * 1024 * activityManager.getMemoryClass() / 8;
        // getMemoryClass is in megabytes, so a 256 MB limit gives a 32 MB pool (33554432 bytes).
        framePool = new FramePool(BufferedFrame.class, memorySize);
        this.callback = callback;
        this.context = context;
        this.eglContext = eglContext;
        worker = new HandlerThread("receiver_manager");
        worker.start();
    }

    /**
     * Queries the user's receiver; false if there is none
     */
    public final boolean isFrameReady(long userId) {
        try {
            // The read lock lets lookups run in parallel. It stays held while the receiver is
            // called, so anything taking the write lock waits until the call returns.
            lock.readLock().lock();
            VideoReceiverBase receiver = (VideoReceiverBase) receivers.get(userId);
            if (receiver == null) {
                return false;
            }
            // Reports the receiver's rendering state, which remote video mute switches.
            return receiver.isRendering();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Queries the user's receiver; false if there is none
     */
    public final boolean takeSnapshot(long userId) {
        try {
            lock.readLock().lock();
            VideoReceiverBase receiver = (VideoReceiverBase) receivers.get(userId);
            if (receiver == null) {
                return false;
            }
            // Returns whatever receiver.takeSnapshot returns, and that call is made on every
            // query.
            return receiver.takeSnapshot();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Queries the user's receiver; false if there is none
     */
    public final boolean isHwDecoding(long userId) {
        try {
            lock.readLock().lock();
            VideoReceiverBase receiver = (VideoReceiverBase) receivers.get(userId);
            if (receiver == null) {
                return false;
            }
            // Reports the receiver's isHardwareDecoding state.
            return receiver.isHardwareDecoding();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Attach a surface render to the user's receiver
     */
    public final boolean setupCanvas(long userId, SurfaceViewRender surfaceRender, boolean mirror, int scalingType) {
        try {
            lock.readLock().lock();
            VideoReceiverBase receiver = (VideoReceiverBase) receivers.get(userId);
            if (receiver == null) {
                // Unlike the query methods, a missing receiver here is an error rather than false.
                throw new RuntimeException("can not find user " + userId + " video receiver");
            }
            return receiver.attachRender(surfaceRender, mirror, scalingType);
        } finally {
            lock.readLock().unlock();
        }
    }
}
