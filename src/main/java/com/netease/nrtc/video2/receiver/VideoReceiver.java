/*
 * Receives one remote peer's video: onPacket parses each packet into a pooled BufferedFrame
 * according to the protocol version and queues it in a VideoBuffer, and a DecodeLoop on a
 * dedicated HandlerThread takes frames out, registers a codec when needed and hands them to the
 * native engine to decode and render. The worker starts lazily on the first accepted packet after
 * a SurfaceViewRender is attached. It stops on setReceiving(false), on release, or through a
 * watchdog after 60 s without packets. Each piece of shared state has its own lock object; a null
 * workerHandler means no worker, and every post checks it under workerLock. Codec setup is
 * deferred: setFormat, refreshCodec and stopWorker only set codecNeedsRegister, and the loop
 * registers on the next high-priority frame.
 */
package com.netease.nrtc.video2.receiver;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.DisplayUtils;
import com.netease.nrtc.util.HardwareLevel;
import com.netease.nrtc.util.pool.FramePool;
import com.netease.nrtc.util.thread.ThreadChecker;
import com.netease.nrtc.util.thread.ThreadUtils;
import com.netease.nrtc.video2.BufferedFrame;
import com.netease.nrtc.video2.HwCodecCompat;
import com.netease.nrtc.video2.VideoBuffer;
import com.netease.nrtc.video2.VideoNative;
import com.netease.nrtc.video2.VideoSnapshooter;
import com.netease.nrtc.video2.codec.VideoCodecHelper;
import com.netease.nrtc.video2.engine.EngineCallback;
import com.netease.nrtc.video2.engine.VideoQualityPolicy;
import com.netease.nrtc.video2.gl.EglBase;
import com.netease.nrtc.video2.packet.parser.FrameDecoder;
import com.netease.nrtc.video2.render2.RenderListener;
import com.netease.nrtc.video2.render2.SurfaceViewRender;
import com.netease.nrtc.video2.render2.VideoRenderer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class VideoReceiver extends VideoReceiverBase implements VideoSnapshooter.SnapshotCallback, RenderListener {
    /**
     * Shared by all receivers, so each worker thread gets a distinct name suffix.
     */
    private static AtomicInteger threadCounter = new AtomicInteger(0);
    String logTag = "VideoReceiver_J";
    Context appContext;
    private VideoBuffer frameQueue;
    private FramePool framePool;
    VideoNative nativeVideo = new VideoNative();
    private EngineCallback listener;
    /**
     * Set by the decode loop after the first usable frame and not reset in this class, so
     * onFirstVideoFrameAvailable fires once per receiver.
     */
    private boolean firstFrameNotified = false;
    /**
     * Codec id chosen by registerCodec (1, 2 or 4) and passed to the native engine;
     * isHardwareDecoding and the decode loop's error handling read it. Guarded by codecLock.
     */
    private int codecType = 1;
    private int format = 5;
    /**
     * While true, the decode loop registers a codec before handing over the next high-priority
     * frame. Guarded by codecLock.
     */
    private boolean codecNeedsRegister = true;
    /**
     * Set after a -2001 render error with codec 1; from then on registerCodec takes the branch
     * that yields codec 2 unless flag 36 is set. Nothing in this class clears it.
     */
    private boolean swFallbackForced = false;
    private final Object codecLock = new Object();
    /**
     * Holds the worker thread while it exists, so registerCodec and DecodeLoop can check that they
     * run on it.
     */
    ThreadChecker threadHolder;
    private DecodeLoop decodeLoop;
    /**
     * elapsedRealtime of the last packet accepted while receiving; the watchdog measures idleness
     * against it.
     */
    private AtomicLong lastActivityTime = new AtomicLong(0);
    /**
     * Created, bound and disposed only in tasks run on the worker thread; wraps surfaceRender for
     * the native engine.
     */
    VideoRenderer videoRenderer = null;
    /**
     * Set by attachRender under renderLock; onPacket starts a worker only while it is non-null.
     */
    SurfaceViewRender surfaceRender = null;
    final Object renderLock = new Object();
    private boolean receiving = false;
    private final Object receivingLock = new Object();
    private boolean rendering = false;
    private final Object renderingLock = new Object();
    private long peerId = 0;
    private final Object peerIdLock = new Object();
    private int deviceOrientation = 0;
    private final Object orientationLock = new Object();
    /**
     * Alive only between the worker start in onPacket and stopWorker.
     */
    private HandlerThread workerThread;
    private final Object workerLock = new Object();
    /**
     * Null whenever no worker runs; read and written only under workerLock.
     */
    private Handler workerHandler;
    private boolean autoRotate = true;
    private final Object autoRotateLock = new Object();
    private int protocolVersion;
    private final Object protocolLock = new Object();
    private FrameDecoder frameDecoder;
    /**
     * EGL context given by the caller; used to init renders and as the parent of eglContext.
     */
    EglBase.Context eglBaseContext;
    /**
     * Created on the worker when flag 256 is set, and released by release.
     */
    EglBase eglContext;
    /**
     * First posted 30 s after the worker starts; it reposts itself every 30 s while the worker
     * exists.
     */
    private Runnable workerWatchdog = new Runnable() {
        @Override
        public final void run() {
            // Idle means no packet for over 60 s. With the last packet at t=0, the checks at 30 s
            // and 60 s keep the worker, and the one at 90 s stops it. stopWorker waits for a task on
            // this worker thread, so it runs on a thread of its own.
            if (SystemClock.elapsedRealtime() - VideoReceiver.this.lastActivityTime.get() > 60000) {
                OrcTrace.logInfo(VideoReceiver.this.logTag, VideoReceiver.this.getPeerId(), "worker died!");
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        VideoReceiver.this.stopWorker();
                    }
                }).start();
                return;
            }
            // Reposts under workerLock so it is never posted to a handler that stopWorker has just
            // cleared.
            synchronized (VideoReceiver.this.workerLock) {
                if (VideoReceiver.this.workerHandler != null) {
                    VideoReceiver.this.workerHandler.postDelayed(this, 30000);
                }
            }
        }
    };

    final long getPeerId() {
        synchronized (this.peerIdLock) {
            return this.peerId;
        }
    }

    /**
     * Enabling only lets onPacket accept packets again; the worker starts on the next packet.
     * Disabling also tears the worker down and blocks until it has stopped.
     */
    @Override
    public final void setReceiving(boolean enable) {
        OrcTrace.logInfo(this.logTag, getPeerId(), "enableReceiving ->" + enable);
        synchronized (this.receivingLock) {
            this.receiving = enable;
        }
        if (!enable) {
            stopWorker();
        }
    }

    @Override
    public final void setRendering(boolean enable) {
        OrcTrace.logInfo(this.logTag, getPeerId(), "enableRending ->" + enable);
        synchronized (this.renderingLock) {
            this.rendering = enable;
        }
    }

    @Override
    public final boolean isRendering() {
        synchronized (this.renderingLock) {
            return this.rendering;
        }
    }

    @Override
    public final boolean isReceiving() {
        synchronized (this.receivingLock) {
            return this.receiving;
        }
    }

    @Override
    public final void setDeviceOrientation(int deviceOrientation) {
        OrcTrace.logInfo(this.logTag, getPeerId(), "setDeviceOrientation ->" + deviceOrientation);
        synchronized (this.orientationLock) {
            this.deviceOrientation = deviceOrientation;
        }
    }

    private int getDeviceOrientation() {
        synchronized (this.orientationLock) {
            return this.deviceOrientation;
        }
    }

    @Override
    public final void setAutoRotate(boolean autoRotate) {
        OrcTrace.logInfo(this.logTag, getPeerId(), "set video auto rotate");
        synchronized (this.autoRotateLock) {
            this.autoRotate = autoRotate;
        }
    }

    private boolean isAutoRotate() {
        synchronized (this.autoRotateLock) {
            return this.autoRotate;
        }
    }

    /**
     * Returns true only if the snapshot task was queued on the worker; the native capture runs
     * there 10 ms later and its outcome arrives through onSnapshot. Without a worker, or while not
     * receiving or not rendering, it returns false.
     */
    @Override
    public final boolean takeSnapshot() {
        if (!isReceiving() || !isRendering()) {
            return false;
        }
        boolean postDelayed;
        synchronized (this.workerLock) {
            postDelayed = this.workerHandler == null ? false : this.workerHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    VideoReceiver.this.nativeVideo.takeSnapshot();
                }
            }, 10);
        }
        return postDelayed;
    }

    /**
     * Tears down the worker. The teardown task runs at the front of the worker's queue, ahead of
     * pending decode and callback tasks, and the caller blocks until it has run. Because it waits
     * on a task of the worker thread, calling it from that thread would block forever. A second
     * call finds workerHandler null and returns at once, so release and setReceiving(false) can
     * both call it.
     */
    private void stopWorker() {
        final CountDownLatch latch = new CountDownLatch(1);
        synchronized (this.workerLock) {
            if (this.workerHandler == null) {
                OrcTrace.logInfo(this.logTag, this.peerId, "worker is already stopped");
                return;
            }
            // Set before posting, so a DecodeLoop run already in progress leaves its loop and does
            // not repost.
            this.decodeLoop.stopped.set(true);
            this.workerHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public final void run() {
                    // The native side is unbound from the renderer before the native resources and
                    // the renderer are released.
                    VideoReceiver.this.nativeVideo.bindRender(0);
                    VideoReceiver.this.nativeVideo.release();
                    if (VideoReceiver.this.videoRenderer != null) {
                        VideoReceiver.this.videoRenderer.dispose();
                        VideoReceiver.this.videoRenderer = null;
                    }
                    VideoReceiver.this.threadHolder.thread = null;
                    latch.countDown();
                }
            });
            // From here on every poster (on* callbacks, DecodeLoop, watchdog) sees null and
            // drops its task.
            this.workerHandler = null;
        }
        // Native state was released, so the next worker must register a codec again.
        synchronized (this.codecLock) {
            this.codecNeedsRegister = true;
        }
        ThreadUtils.awaitUninterruptibly(latch);
        // Quits only after the teardown task ran; tasks still queued behind it are dropped.
        this.workerThread.quit();
        OrcTrace.logInfo(this.logTag, getPeerId(), "stop worker");
    }

    @Override
    public final void setProtocolVersion(int version) {
        OrcTrace.logInfo(this.logTag, getPeerId(), "set protocol ver -> " + version);
        synchronized (this.protocolLock) {
            this.protocolVersion = version;
        }
    }

    private int getProtocolVersion() {
        synchronized (this.protocolLock) {
            return this.protocolVersion;
        }
    }

    /**
     * Posting the same format again changes nothing; a new value forces codec registration on the
     * next high-priority frame.
     */
    @Override
    public final void setFormat(int format) {
        OrcTrace.logInfo(this.logTag, getPeerId(), "set format -> " + format);
        synchronized (this.codecLock) {
            if (this.format != format) {
                this.format = format;
                this.codecNeedsRegister = true;
            }
        }
    }

    /**
     * Takes effect on the next high-priority frame the decode loop handles.
     */
    @Override
    public final void refreshCodec() {
        OrcTrace.logInfo(this.logTag, getPeerId(), "refresh video codec");
        synchronized (this.codecLock) {
            this.codecNeedsRegister = true;
        }
    }

    /**
     * No worker is started here; the first packet accepted after a render is attached starts it.
     */
    public VideoReceiver(Context context, EglBase.Context eglCtx, FramePool frameAllocator, EngineCallback engineCallback, long peerId, int protocolVersion) {
        synchronized (this.workerLock) {
            this.appContext = context;
            this.listener = engineCallback;
            this.peerId = peerId;
            this.protocolVersion = protocolVersion;
            this.framePool = frameAllocator;
            // The buffer's key-frame requests go to the engine's onRemoteKeyFrameRequest with the
            // user id it passes.
            this.frameQueue = new VideoBuffer(peerId, new VideoBuffer.KeyFrameRequester() {
                @Override
                public final void requestKeyFrame(long userId) {
                    if (VideoReceiver.this.listener != null) {
                        VideoReceiver.this.listener.onRemoteKeyFrameRequest(userId);
                    }
                }
            });
            this.threadHolder = new ThreadChecker();
            this.frameDecoder = new FrameDecoder();
            this.eglBaseContext = eglCtx;
            OrcTrace.logInfo(this.logTag, this.peerId, "create receiver");
        }
    }

    /**
     * The worker goes first, since it releases the native engine and disposes videoRenderer on its
     * own thread. The EGL context that thread created is released last, after the thread is gone.
     */
    @Override
    public final void release() {
        stopWorker();
        setReceiving(false);
        setRendering(false);
        synchronized (this.renderLock) {
            if (this.surfaceRender != null) {
                this.surfaceRender.release();
                this.surfaceRender = null;
            }
        }
        this.frameQueue.reset();
        if (this.eglContext != null) {
            this.eglContext.release();
            this.eglContext = null;
        }
        OrcTrace.logInfo(this.logTag, getPeerId(), "dispose receiver");
    }

    /**
     * Runs on the caller's thread. Each accepted packet gets a pool frame sized to rawBytes, and
     * every path that does not queue the frame returns it to the pool. An unknown protocol version
     * yields -1, so the frame is released like any failed parse.
     */
    @Override
    public final void onPacket(int seq, byte[] rawData, int rawBytes) {
        if (isReceiving()) {
            long now = SystemClock.elapsedRealtime();
            this.lastActivityTime.set(now);
            BufferedFrame buffer = (BufferedFrame) this.framePool.acquireFrame(rawBytes);
            int decodeRet;
            switch (getProtocolVersion()) {
                case 0:
                    decodeRet = frameDecoder.decodeProtocol0(rawData, rawBytes, buffer);
                    break;
                case 1:
                    decodeRet = frameDecoder.decodeProtocol1(rawData, rawBytes, buffer);
                    break;
                case 2:
                    decodeRet = frameDecoder.decodeProtocol2(rawData, rawBytes, buffer);
                    break;
                default:
                    decodeRet = -1;
                    break;
            }
            if (decodeRet > 0) {
                buffer.frameIndex = seq;
                buffer.captureTime = now;
                // Only protocol 0 reaches here, since negative versions already failed parsing.
                // Its key-frame test reads byte 24, so packets of 24 bytes or fewer are dropped.
                if (getProtocolVersion() <= 0) {
                    if (rawBytes <= 24 || rawData.length <= 24) {
                        this.framePool.release(buffer);
                        return;
                    }
                    // No key-frame flag in this protocol: anything but a NAL unit of type 1 counts as key frame.
                    buffer.keyFrame = (byte) ((1 == (rawData[24] & 31) ? 0 : 1) != 0 ? 1 : 0);
                }
                // Only high-priority frames let the decode loop register a codec.
                buffer.highPriority = 1 == buffer.keyFrame;
                synchronized (this.renderLock) {
                    // The block starts a worker only when a render is attached and no worker
                    // exists; otherwise the frame is just queued.
                    startWorker:
                    if (this.surfaceRender != null) {
                        final CountDownLatch latch = new CountDownLatch(1);
                        synchronized (this.workerLock) {
                            if (this.workerHandler != null) {
                                break startWorker;
                            }
                            // Names follow threadCounter, as in receiver_0, receiver_1.
                            this.workerThread = new HandlerThread("receiver_" + threadCounter.getAndAdd(1), Process.THREAD_PRIORITY_URGENT_DISPLAY);
                            this.workerThread.start();
                            this.workerHandler = new Handler(this.workerThread.getLooper());
                            this.decodeLoop = new DecodeLoop();
                            final VideoReceiver receiver = this;
                            // Posted at the front so native setup runs before decodeLoop and the
                            // watchdog, which are posted after it.
                            this.workerHandler.postAtFrontOfQueue(new Runnable() {
                                @Override
                                public final void run() {
                                    receiver.threadHolder.thread = Thread.currentThread();
                                    receiver.nativeVideo.acquire();
                                    receiver.nativeVideo.bindSnapshooter(new VideoSnapshooter(receiver.appContext, receiver.getPeerId(), receiver));
                                    // With flag 256 the worker makes its own EGL context shared
                                    // with eglBaseContext and hands it to the native engine for
                                    // hardware decoding; an existing context is released first.
                                    if (HwCodecCompat.hasFlag(256)) {
                                        EglBase.Context shared = receiver.eglBaseContext;
                                        if (receiver.eglContext != null) {
                                            OrcTrace.logError(receiver.logTag, "Egl context already set.");
                                            receiver.eglContext.release();
                                        }
                                        receiver.eglContext = EglBase.create(shared);
                                        receiver.nativeVideo.setVideoHwAcceleration(receiver.nativeVideo.engineHandle, receiver.eglContext.getEglBaseContext());
                                    }
                                    // Reads surfaceRender again on the worker, since attachRender
                                    // may have changed it after the worker was requested.
                                    synchronized (receiver.renderLock) {
                                        if (receiver.surfaceRender != null) {
                                            receiver.videoRenderer = new VideoRenderer(receiver.surfaceRender);
                                            receiver.nativeVideo.bindRender(receiver.videoRenderer.nativeRenderer);
                                        } else {
                                            receiver.nativeVideo.bindRender(0);
                                            if (receiver.videoRenderer != null) {
                                                receiver.videoRenderer.dispose();
                                                receiver.videoRenderer = null;
                                            }
                                        }
                                    }
                                    latch.countDown();
                                }
                            });
                        }
                        latch.countDown();
                        // Drops whatever was queued before the worker existed; the current packet
                        // is offered afterwards, so it is kept.
                        this.frameQueue.reset();
                        // The lock was released above, so stopWorker may have run in between; the
                        // tasks are posted only if the handler still exists. The loop first runs
                        // after 10 ms and the watchdog after 30 s.
                        synchronized (this.workerLock) {
                            if (this.workerHandler != null) {
                                this.workerHandler.postDelayed(this.decodeLoop, 10);
                                this.workerHandler.postDelayed(this.workerWatchdog, 30000);
                            }
                        }
                        OrcTrace.logInfo(this.logTag, getPeerId(), "start worker");
                    }
                }
                // The buffer may push out older frames; those come back through drainDroppedFrames
                // and go back to the pool.
                this.frameQueue.offer(buffer);
                if (this.frameQueue.hasDroppedFrames()) {
                    this.framePool.releaseAll(this.frameQueue.drainDroppedFrames());
                }
            } else {
                this.framePool.release(buffer);
            }
        }
    }

    /**
     * Reflects the codec last registered, not what the device supports.
     */
    @Override
    public final boolean isHardwareDecoding() {
        boolean hardware;
        synchronized (this.codecLock) {
            hardware = VideoQualityPolicy.isHardwareCodec(this.codecType);
        }
        return hardware;
    }

    /**
     * There are three cases. A null render detaches and releases the current one. A render not yet
     * attached is claimed for this peer, initialized, and replaces the current one. A render
     * already attached with this peer's id, while this receiver holds a render, only updates
     * mirroring and scaling of the held render; any other attached render throws. When a worker
     * runs, the native binding is then rebuilt on it.
     */
    @Override
    public final boolean attachRender(SurfaceViewRender render, boolean mirror, int scaleType) {
        synchronized (this.renderLock) {
            if (render != null) {
                if (render.attached()) {
                    if (this.surfaceRender != null) {
                        if (render.attachedId() == getPeerId()) {
                            this.surfaceRender.setMirror(mirror);
                            this.surfaceRender.setScalingType(DisplayUtils.toScaleType(scaleType));
                            this.surfaceRender.requestLayout();
                            return true;
                        }
                        throw new RuntimeException("A render already exists");
                    }
                    throw new RuntimeException("the canvas already attached a user");
                }
                if (!render.tryAttachId(getPeerId())) {
                    OrcTrace.logError(this.logTag, getPeerId(), "try attach id error");
                    return false;
                }
                render.init(this.eglBaseContext, this);
                render.setMirror(mirror);
                render.setScalingType(DisplayUtils.toScaleType(scaleType));
                if (this.surfaceRender != null) {
                    this.surfaceRender.release();
                    this.surfaceRender = null;
                }
                this.surfaceRender = render;
                this.surfaceRender.requestLayout();
            } else if (this.surfaceRender != null) {
                this.surfaceRender.release();
                this.surfaceRender = null;
            }
        }
        // Without a worker it returns at once; the worker binds surfaceRender itself when it
        // starts.
        final CountDownLatch latch = new CountDownLatch(1);
        synchronized (this.workerLock) {
            if (this.workerHandler == null) {
                return true;
            }
            this.workerHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public final void run() {
                    synchronized (VideoReceiver.this.renderLock) {
                        VideoReceiver.this.nativeVideo.bindRender(0);
                        if (VideoReceiver.this.videoRenderer != null) {
                            VideoReceiver.this.videoRenderer.dispose();
                            VideoReceiver.this.videoRenderer = null;
                        }
                        if (VideoReceiver.this.surfaceRender != null) {
                            VideoReceiver.this.videoRenderer = new VideoRenderer(VideoReceiver.this.surfaceRender);
                            VideoReceiver.this.nativeVideo.bindRender(VideoReceiver.this.videoRenderer.nativeRenderer);
                        }
                    }
                    latch.countDown();
                }
            });
        }
        // Blocks until the worker has rebound, so this must not be called on the worker thread.
        ThreadUtils.awaitUninterruptibly(latch);
        return true;
    }

    /**
     * Listener callbacks are re-posted to the worker thread and silently dropped when no worker
     * exists; this one goes to onSnapshot.
     */
    @Override
    public final void onSnapshot(final long userId, final boolean success, final String snapshotPath) {
        // Posting under workerLock keeps this from racing stopWorker as it clears the handler.
        synchronized (this.workerLock) {
            if (this.workerHandler != null) {
                this.workerHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (VideoReceiver.this.listener != null) {
                            VideoReceiver.this.listener.onSnapshot(userId, success, snapshotPath);
                        }
                    }
                });
            }
        }
    }

    @Override
    public final void onVideoFpsReported(final int fps) {
        synchronized (this.workerLock) {
            if (this.workerHandler != null) {
                this.workerHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (VideoReceiver.this.listener != null) {
                            VideoReceiver.this.listener.onVideoFpsReported(VideoReceiver.this.getPeerId(), fps);
                        }
                    }
                });
            }
        }
    }

    @Override
    public final void onFirstFrameRendered() {
        synchronized (this.workerLock) {
            if (this.workerHandler != null) {
                this.workerHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (VideoReceiver.this.listener != null) {
                            VideoReceiver.this.listener.onFirstFrameRendered(VideoReceiver.this.getPeerId());
                        }
                    }
                });
            }
        }
    }

    @Override
    public final void onFrameResolutionChanged(final int width, final int height, final int rotation) {
        synchronized (this.workerLock) {
            if (this.workerHandler != null) {
                this.workerHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (VideoReceiver.this.listener != null) {
                            VideoReceiver.this.listener.onFrameResolutionChanged(VideoReceiver.this.getPeerId(), width, height, rotation);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs only on the worker, under codecLock, and returns the native result, where nonzero
     * counts as failure. Flag 36 picks 4; protocol 0 or swFallbackForced picks 2; a forced
     * hardware decoder picks 4 if supported; otherwise frame size decides. 1280x720 = 921600
     * pixels gives 4 when supported. 640x360 = 230400 gives 1 on hardware level 7 or higher and 4
     * if supported below that. 320x240 = 76800 gives 1.
     */
    private int registerCodec(int width, int height) {
        this.threadHolder.checkIsOnValidThread();
        int useLegacy = getProtocolVersion() > 0 && !this.swFallbackForced ? 0 : 1;
        int type;
        if (HwCodecCompat.hasFlag(36)) {
            type = 4;
        } else if (useLegacy != 0) {
            type = 2;
        } else {
            boolean useHardware;
            if (!VideoQualityPolicy.hwDecoderForced.get()) {
                long pixels;
                if ((pixels = width * height) <= 200000) {
                    useHardware = false;
                } else if (HardwareLevel.getHardwareLevel() >= 7 && pixels <= 350000) {
                    useHardware = false;
                } else {
                    useHardware = VideoCodecHelper.isHwDecoderSupported();
                }
            } else {
                VideoCodecHelper.enableHwDecoder();
                useHardware = VideoCodecHelper.isHwDecoderSupported();
            }
            type = useHardware ? 4 : 1;
        }
        this.codecType = type;
        // codecType is stored before the call, so a failed registration still leaves it set, and
        // the caller uses it to decide on a fallback.
        return this.nativeVideo.registerReceiveCodec(this.nativeVideo.engineHandle, this.codecType, width, height);
    }

    /**
     * Each run polls frames until it hands one to the native engine or finds the queue empty,
     * dropping stale, empty or failed frames on the way, then reposts itself after waitMs. Its
     * fields persist across runs, and each worker start creates a new DecodeLoop.
     */
    private final class DecodeLoop implements Runnable {
        private int renderResult = -1;
        /**
         * Delay until the next run: 20 ms when the queue is empty, otherwise derived from frame
         * timestamps and clamped to 10..200 ms.
         */
        private long waitMs = 0;
        private long lastSequence = -1;
        /**
         * Local time and stream timestamp of the first frame rendered after start; later frames
         * are paced against them.
         */
        private long baseLocalTime = 0;
        private long baseTimestamp = 0;
        private int steadyCount = 0;
        private int emptyCount = 0;
        /**
         * Extra render delay in ms, grown by empty polls and shrunk by steady rendering, kept
         * within 0..300.
         */
        private int smoothDelay = 0;
        /**
         * Set by stopWorker; checked at each loop step and before reposting.
         */
        AtomicBoolean stopped = new AtomicBoolean(false);

        @Override
        public final void run() {
            VideoReceiver.this.threadHolder.checkIsOnValidThread();
            while (!this.stopped.get()) {
                VideoBuffer queue = VideoReceiver.this.frameQueue;
                BufferedFrame frame = queue.mode == 1 ? queue.pollBuffered() : queue.poll();
                if (VideoReceiver.this.frameQueue.hasDroppedFrames()) {
                    VideoReceiver.this.framePool.releaseAll(VideoReceiver.this.frameQueue.drainDroppedFrames());
                }
                if (frame == null) {
                    this.waitMs = 20;
                    this.emptyCount++;
                    this.steadyCount = 0;
                    // Repeated empty polls grow the render delay, up to 300 ms.
                    if (this.emptyCount > 7) {
                        // Eight empty polls in a row, about 160 ms at 20 ms each, add 60 ms; five
                        // such rounds reach the cap.
                        this.smoothDelay += 60;
                        this.emptyCount = 0;
                        this.smoothDelay = this.smoothDelay > 300 ? 300 : this.smoothDelay;
                        OrcTrace.logDebug(VideoReceiver.this.logTag, "smooth render delay increase : " + this.smoothDelay);
                    }
                    break;
                }
                // Frames older than the last handled one are dropped; an equal index still passes.
                if (frame.frameIndex < this.lastSequence) {
                    VideoReceiver.this.framePool.release(frame);
                    continue;
                }
                this.lastSequence = frame.frameIndex;
                int rotation;
                // For example, device orientation 90, frame rotate 0 and display rotation 90 give
                // (270 + 0 + 270) % 360 = 180.
                if (VideoReceiver.this.isAutoRotate()) {
                    rotation = (360 - VideoReceiver.this.getDeviceOrientation() + frame.rotate
                            + (360 - DisplayUtils.getDisplayRotation(VideoReceiver.this.appContext)) % 360) % 360;
                } else {
                    rotation = 0;
                }
                // Frames without a positive size are dropped before any codec registration.
                if (frame.width * frame.height <= 0) {
                    VideoReceiver.this.framePool.release(frame);
                    continue;
                }
                if (!VideoReceiver.this.firstFrameNotified && VideoReceiver.this.listener != null) {
                    VideoReceiver.this.listener.onFirstVideoFrameAvailable(VideoReceiver.this.getPeerId());
                    VideoReceiver.this.firstFrameNotified = true;
                }
                synchronized (VideoReceiver.this.codecLock) {
                    // Frames that are not high-priority still go to the native call while
                    // registration is pending. If registration fails with a hardware codec,
                    // hardware decoding is turned off in VideoQualityPolicy and registration runs
                    // once more. The flag is cleared whatever the outcome.
                    if (VideoReceiver.this.codecNeedsRegister && frame.highPriority) {
                        if (VideoReceiver.this.registerCodec(frame.width, frame.height) != 0) {
                            OrcTrace.logError(VideoReceiver.this.logTag, VideoReceiver.this.getPeerId(), "register codec failed!");
                            if (VideoQualityPolicy.isHardwareCodec(VideoReceiver.this.codecType)) {
                                OrcTrace.logError(VideoReceiver.this.logTag, VideoReceiver.this.getPeerId(), "codec fallback to sw!");
                                VideoQualityPolicy.setHwDecoder(false);
                                VideoQualityPolicy.hwDecoderForced.set(false);
                                VideoReceiver.this.registerCodec(frame.width, frame.height);
                            }
                        }
                        VideoReceiver.this.codecNeedsRegister = false;
                    }
                }
                // When not rendering, the frame counts as a success, so pacing and counters still
                // advance.
                if (VideoReceiver.this.isRendering()) {
                    VideoNative nativeVideo = VideoReceiver.this.nativeVideo;
                    this.renderResult = nativeVideo.onRemoteFrameRending2(nativeVideo.engineHandle, frame.data, frame.dataLen, frame.highPriority, frame.width, frame.height, rotation);
                } else {
                    this.renderResult = 0;
                }
                // On -2000 with hardware decoding, hardware is disabled and the codec is
                // re-registered. On -2001 with codec 1, swFallbackForced switches later
                // registrations to codec 2. The frame is dropped and the next one is tried at
                // once.
                if (this.renderResult < 0) {
                    if (VideoReceiver.this.isHardwareDecoding()) {
                        if (this.renderResult == -2000) {
                            VideoQualityPolicy.setHwDecoder(false);
                            synchronized (VideoReceiver.this.codecLock) {
                                VideoReceiver.this.codecNeedsRegister = true;
                            }
                        }
                    } else if (this.renderResult == -2001) {
                        synchronized (VideoReceiver.this.codecLock) {
                            if (VideoReceiver.this.codecType == 1) {
                                VideoReceiver.this.swFallbackForced = true;
                                VideoReceiver.this.codecNeedsRegister = true;
                            }
                        }
                    }
                    VideoReceiver.this.framePool.release(frame);
                    continue;
                }
                // For example, base local time 1000, base timestamp 5000, smoothDelay 60, now 1500
                // and frame timestamp 5540 give elapsed 440 and waitMs 100. Once set, the base is
                // not moved in this class.
                if (this.baseLocalTime > 0 && this.baseTimestamp > 0) {
                    long elapsed = SystemClock.elapsedRealtime() - (this.baseLocalTime + this.smoothDelay);
                    this.waitMs = frame.absTimestamp - this.baseTimestamp - elapsed;
                    if (this.waitMs > 200) {
                        this.waitMs = 200;
                    }
                    if (this.waitMs < 10) {
                        this.waitMs = 10;
                    }
                } else {
                    this.baseLocalTime = frame.captureTime;
                    this.baseTimestamp = frame.absTimestamp;
                }
                VideoReceiver.this.framePool.release(frame);
                // Sixty-one rendered frames without an empty poll take 10 ms off, down to 0.
                this.steadyCount++;
                this.emptyCount = 0;
                // A steady run of rendered frames shrinks the render delay again.
                if (this.steadyCount > 60) {
                    this.smoothDelay -= 10;
                    this.steadyCount = 0;
                    this.smoothDelay = this.smoothDelay <= 0 ? 0 : this.smoothDelay;
                    OrcTrace.logDebug(VideoReceiver.this.logTag, "smooth render delay decrease : " + this.smoothDelay);
                }
                // At most one frame is handed over per run; the repost below paces the next one.
                break;
            }
            OrcTrace.logDebug(VideoReceiver.this.logTag, VideoReceiver.this.getPeerId(), "video decoder wait " + this.waitMs);
            // No repost once stopped or once the handler is cleared.
            if (!this.stopped.get()) {
                synchronized (VideoReceiver.this.workerLock) {
                    if (VideoReceiver.this.workerHandler != null) {
                        VideoReceiver.this.workerHandler.postDelayed(this, this.waitMs);
                    }
                }
            }
        }
    }
}
