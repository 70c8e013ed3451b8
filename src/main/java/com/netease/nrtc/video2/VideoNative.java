/*
 * Java side of a native video engine: the native methods take the engine handle obtained from
 * create, and acquire and release share one engine among several users by reference counting. The
 * first acquire creates the engine and the matching last release disposes it, both under a
 * ReentrantLock, so the count and the handle change together. bindRender, bindSnapshooter and
 * takeSnapshot pass the current handle without locking, so they should be called between an
 * acquire and its release.
 */
package com.netease.nrtc.video2;

import com.netease.nrtc.trace.OrcTrace;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 视频相关JNI函数
 */
public class VideoNative {

    /**
     * Native engine pointer returned by create; 0 when no engine is held.
     */
    public long engineHandle;
    /**
     * Number of outstanding acquire calls; read and changed only while holding lock.
     */
    private int refCount = 0;
    private ReentrantLock lock = new ReentrantLock();

    private native long create();

    private native void dispose(long engine);

    public native int registerSendCodec(long engine, int codec, int width, int height, float fps, int bitrate, int maxBitrate, int hwLevel, String params);

    public native int registerReceiveCodec(long engine, int codec, int width, int height);

    public native int setBitrate(long engine, int bitrate);

    public native int setFramerate(long engine, int framerate);

    public native int requestKeyFrame(long engine);

    public native void setRecTransport(long engine, long transport);

    public native int onRemoteFrameRending2(long engine, ByteBuffer buffer, int length, boolean key, int width, int height, int rotation);

    public native int onFrameCaptured(long engine, byte[] buffer, int length, int width, int height, int format, int rotation,
                                      int deviceWidth, int deviceHeight);

    public native int encodeCaptureFrame(long engine, long delayMs, int orientation, boolean mirror);

    public native int renderCaptureFrame(long engine, int rotation, boolean mirror);

    public native void registerSender(long engine, VideoEncodeCallback callback);

    private native void registerRender(long engine, long renderer);

    private native void registerSnapshooter(long engine, VideoSnapshooter snapshotListener);

    private native void snapshot(long engine);

    public native void encodeRawData(long engine, boolean open);

    public native void setVideoHwAcceleration(long engine, Object acceleration);

    /**
     * 获取视频引擎
     */
    public final boolean acquire() {
        // Only the first holder creates the engine. If create returns 0 the count and the trace
        // retain are rolled back, so the next acquire tries again.
        try {
            lock.lock();
            refCount++;
            if (refCount == 1) {
                OrcTrace.logInfo("VideoNative_J", "create video engine");
                OrcTrace.retain();
                OrcTrace.logInfo("VideoNative_J", "video engine create");
                engineHandle = create();
                if (engineHandle == 0) {
                    refCount--;
                    OrcTrace.release();
                    OrcTrace.logError("VideoNative_J", "acquire video engine failed");
                    return false;
                }
                return true;
            } else if (refCount > 1) {
                return true;
            } else {
                // Reached only if the count was below zero before this call; the increment is
                // undone and failure is reported.
                refCount--;
                OrcTrace.logError("VideoNative_J", "acquire video engine failed");
                return false;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 释放视频引擎
     */
    public final void release() {
        try {
            lock.lock();
            refCount--;
            // Example: two acquires give a count of 2; the first release leaves 1 and keeps the
            // engine, and the second reaches 0 and disposes it.
            if (refCount == 0) {
                long start = System.currentTimeMillis();
                dispose(engineHandle);
                OrcTrace.logInfo("VideoNative_J", "video engine dispose");
                OrcTrace.release();
                // Cleared so later calls pass 0 instead of the disposed pointer.
                engineHandle = 0;
                long elapsedTime = System.currentTimeMillis() - start;
                OrcTrace.logInfo("VideoNative_J", "dispose video engine:" + elapsedTime);
            } else if (refCount < 0) {
                // An unmatched release would drive the count negative; clamping it to 0 means the
                // next acquire creates a new engine.
                refCount = 0;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 绑定渲染器
     */
    public final void bindRender(long renderer) {
        registerRender(engineHandle, renderer);
    }

    /**
     * 绑定截帧回调对象
     */
    public final void bindSnapshooter(VideoSnapshooter snapshooter) {
        registerSnapshooter(engineHandle, snapshooter);
    }

    /**
     * 截帧
     */
    public final void takeSnapshot() {
        snapshot(engineHandle);
    }
}
