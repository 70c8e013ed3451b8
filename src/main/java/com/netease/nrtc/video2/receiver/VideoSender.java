/*
 * Captures camera frames, thins them to a target frame rate on a dedicated sender thread, and
 * passes them through optional filtering and cropping to a native encoder that also renders the
 * local preview. Camera frames arrive in capturerListener.onFrame on the capturer's thread, are
 * copied into one of two reusable slots, and are posted to the sender thread. The native encoder
 * calls back onEncoded on that same thread, which wraps each frame in a header chosen by the
 * protocol version and hands it to the media engine. Setters store values under small per-topic
 * locks and often only mark state dirty (codecReset, autoCropDirty), so most changes take effect
 * on the next frame processed on the sender thread. The constructor binds the native encoder on
 * the sender thread and dispose releases it there before clearing the handler, after which every
 * post is refused.
 */
package com.netease.nrtc.video2.receiver;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.netease.nrtc.engine.EngineTiming;
import com.netease.nrtc.engine.MediaEngine;
import com.netease.nrtc.sdk.common.NRtcVideoFrame;
import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.DisplayUtils;
import com.netease.nrtc.util.FitSize;
import com.netease.nrtc.util.HardwareLevel;
import com.netease.nrtc.util.bitrate.BitrateController;
import com.netease.nrtc.util.bitrate.BitrateRange;
import com.netease.nrtc.util.thread.ThreadChecker;
import com.netease.nrtc.util.thread.ThreadUtils;
import com.netease.nrtc.video2.BufferedFrame;
import com.netease.nrtc.video2.HwCodecCompat;
import com.netease.nrtc.video2.VideoDecimator;
import com.netease.nrtc.video2.VideoEncodeCallback;
import com.netease.nrtc.video2.VideoNative;
import com.netease.nrtc.video2.VideoSnapshooter;
import com.netease.nrtc.video2.capture.FrameRenderer;
import com.netease.nrtc.video2.capture.FrameSink;
import com.netease.nrtc.video2.capture.SurfaceHandler;
import com.netease.nrtc.video2.capture.VideoFormat;
import com.netease.nrtc.video2.capture.camera.CameraCapturer;
import com.netease.nrtc.video2.capture.camera.CameraManager;
import com.netease.nrtc.video2.engine.EngineCallback;
import com.netease.nrtc.video2.engine.VideoQualityPolicy;
import com.netease.nrtc.video2.gl.EglBase;
import com.netease.nrtc.video2.gl.SurfaceTextureHelper;
import com.netease.nrtc.video2.protocol.CodecParams;
import com.netease.nrtc.video2.protocol.packet.PacketBuilder;
import com.netease.nrtc.video2.render2.RenderListener;
import com.netease.nrtc.video2.render2.SurfaceViewRender;
import com.netease.nrtc.video2.render2.VideoRenderer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the bitrate listener while capturing, the encode callback for the native encoder, the
 * snapshot callback, and the listener of the local render view. Most of the callbacks it receives
 * are reposted to the sender thread before they reach the engine callback.
 */
public final class VideoSender extends VideoReceiverControl implements BitrateController.BitrateChangeListener, VideoEncodeCallback, VideoSnapshooter.SnapshotCallback, RenderListener {
    private static final String TAG = "VideoSender_J";
    /**
     * Counts frames seen for tracing. It only advances while the trace limit has not been reached,
     * because of the short-circuit test in onEncoded.
     */
    private int traceFrameCount = 0;
    /**
     * Number of trace lines written since the last reset. onEncoded stops tracing at 8.
     */
    private AtomicInteger traceLogCount = new AtomicInteger(0);
    /**
     * Re-enables frame tracing after a configuration change, so the first frames encoded under the
     * new settings are logged.
     */
    private void resetRequestCount() {
        traceLogCount.set(0);
    }
    /**
     * Returns the statistics window to its base length of 20 s. fpsWindowCount is not reset, so
     * the window keeps its two-windows-per-step growth rhythm from where it was.
     */
    private void resetFpsWindow() {
        synchronized (statsLock) {
            fpsWindowScale = 1;
        }
    }
    /**
     * Runs the task at the front of the sender queue and blocks until it finishes. After dispose
     * has cleared the handler, this returns at once without running it. Calling it from the sender
     * thread itself would block forever, because the posted task could never run.
     */
    private void runOnSenderThreadAndWait(final Runnable runnable) {
        // The latch is only counted down after the runnable returns, so the caller sees every
        // effect of the task once the wait ends.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        synchronized (handlerLock) {
            if (handler == null)
                return;
            // The post happens under handlerLock, so dispose cannot clear the handler between the
            // null check and the post. Posting at the front means a blocking call does not wait
            // behind queued camera frames.
            handler.postAtFrontOfQueue(new Runnable() {
                @Override public void run() {
                    runnable.run();
                    countDownLatch.countDown();
                }
            });
        }
        // The wait holds no lock, so other threads can still post to the sender thread while this
        // one is blocked.
        ThreadUtils.awaitUninterruptibly(countDownLatch);
    }
    /**
     * Returns false once dispose has cleared the handler, or when the looper refuses the post.
     * Callers that pass ownership of a buffer slot must free it on false.
     */
    boolean postToSenderThread(final Runnable r) {
        synchronized (handlerLock){
            // Handler.post also returns false when the looper is already quitting, so the result
            // covers both the disposed and the shutting-down cases.
            return handler != null && handler.post(r);
        }
    }
    /**
     * Blocks until the native encoder has the transport, so frames encoded after this returns use
     * it. After dispose it returns without doing anything.
     */
    @Override public void setRecTransport(final long transport) {
        runOnSenderThreadAndWait(new Runnable() {
            @Override public void run() {
                nativeEncoder.setRecTransport(nativeEncoder.engineHandle, transport);
            }
        });
    }
    /**
     * autoCropDirty is raised only when the value actually changes. The crop is then recomputed
     * when the sender thread handles the next frame.
     */
    @Override public void setCropBeforeSend(boolean crop) {
        synchronized (configLock) {
            if (autoCrop != crop)
                autoCropDirty = true;
            autoCrop = crop;
        }
        OrcTrace.logInfo(TAG, "set video auto crop->" + crop);
    }
    /**
     * Compares the codec type that would be chosen for the current crop size with the registered
     * one. Only when they differ is codecReset set, and the next frame on the sender thread then
     * re-registers the codec.
     */
    @Override public void restartEncoder() {
        synchronized (configLock) {
            int codec = VideoQualityPolicy.chooseCodecForSize(context, cropWidth, cropHeight);
            if (this.codecType != codec) {
                this.codecReset = true;
                OrcTrace.logInfo(TAG, "reset video codec");
            }
        }
        resetRequestCount();
    }
    /**
     * Returns false without posting when local rendering is off, or when the post is refused. The
     * result itself arrives later through onSnapshot.
     */
    @Override public boolean takeSnapshot() {
        return isRenderingEnabled() && postToSenderThread(new Runnable() {
                    @Override public void run() {
                        nativeEncoder.takeSnapshot();
                    }
                });
    }
    /**
     * Asynchronous. After dispose the request is dropped without notice, because the post fails.
     */
    @Override public void requestKeyFrame() {
        postToSenderThread(new Runnable() {
            @Override public void run() {
                nativeEncoder.requestKeyFrame(nativeEncoder.engineHandle);
            }
        });
    }
    /**
     * The version selects the packet header in onEncoded and, when above 0, the extra codec
     * parameters at the next registration. It does not set codecReset, so the parameters change
     * only when something else triggers a re-registration.
     */
    @Override public void setProtocol(int protocol) {
        synchronized (configLock) {
            OrcTrace.logInfo(TAG, "set protocol ver -> " + protocol);
            protocolVersion = protocol;
        }
    }
    /**
     * Stored for the frameSkip codec parameter in registerSendCodec. No re-registration is
     * requested here, so it applies at the next one.
     */
    @Override public void setLiveMode(boolean liveMode) {
        synchronized (configLock) {
            OrcTrace.logInfo(TAG, "set codec frame skip -> " + liveMode);
            codecFrameSkip = liveMode;
        }
    }
    /**
     * A new value sets codecReset, so the encoder is registered again on the next frame. Setting
     * the same value only logs.
     */
    @Override public void setFormat(int format) {
        synchronized (configLock){
            if (pixelFormat != format){
                pixelFormat = format;
                codecReset = true;
            }
            OrcTrace.logInfo(TAG, "set format -> " + format);
        }
    }
    /**
     * Read on the sender thread for every frame. While this is false, captured frames are not
     * rendered locally and takeSnapshot returns false.
     */
    @Override public void setRendering(boolean enable) {
        synchronized (renderingLock) {
            OrcTrace.logInfo(TAG, " enable rending -> " + enable);
            renderingEnabled = enable;
        }
    }
    @Override public boolean isSending() {
        boolean state;
        synchronized (sendingLock) {
            state = sendingEnabled;
        }
        return state;
    }
    public boolean isRenderingEnabled() {
        boolean state;
        synchronized (renderingLock) {
            state = renderingEnabled;
        }
        return state;
    }
    /**
     * Read for every frame before encodeCaptureFrame and again in onEncoded. Frames that are
     * already encoding when sending is turned off are still built into packets only if the flag is
     * back on by the time onEncoded runs.
     */
    @Override public void setSending(boolean enable) {
        synchronized (sendingLock) {
            OrcTrace.logInfo(TAG, " enable sending -> " + enable);
            sendingEnabled = enable;
        }
    }
    /**
     * Applied at once to the native encoder on the sender thread. The stored value is also the
     * starting point for the next registerSendCodec, which may raise it to the suggested minimum.
     */
    @Override public void setBitrate(final int bitrate) {
        synchronized (configLock) {
            this.bitrate = bitrate;
            OrcTrace.logInfo(TAG, "set bitrate -> " + this.bitrate);
        }
        postToSenderThread(new Runnable() {
            @Override public void run() {
                nativeEncoder.setBitrate(nativeEncoder.engineHandle, bitrate);
            }
        });
    }
    /**
     * A null size turns off fitting to the remote aspect ratio. autoCropDirty always makes the
     * next frame recompute the crop.
     */
    @Override public void setTargetSize(FitSize fitSize) {
        synchronized (configLock) {
            remoteFitSize = fitSize;
            autoCropDirty = true;
            OrcTrace.logInfo(TAG, "set remote fit size -> " + (fitSize == null ? "null" : fitSize.toString()));
        }
    }
    /**
     * Answers from the id last reported by the camera in onCameraOpening. Before any camera has
     * opened, the id is -1.
     */
    @Override public boolean isFrontCamera() {
        synchronized (cameraIdLock) {
            return CameraManager.isFrontCamera(cameraId);
        }
    }
    @Override public int getCameraId() {
        synchronized (cameraIdLock) {
            return cameraId;
        }
    }
    /**
     * Must run on the sender thread. For codec type 1 the frame rate is applied by re-registering
     * the codec on the next frame; other codec types take the new rate through the native setter
     * at once.
     */
    final void updateFramerate() {
        threadChecker.checkIsOnValidThread();
        int fps = getTargetFps();
        synchronized (configLock) {
            if (codecType == 1) {
                codecReset = true;
            } else {
                nativeEncoder.setFramerate(nativeEncoder.engineHandle, fps);
            }
        }
    }
    /**
     * Reflects the codec type chosen at the last registration, or its initial value of 1 before
     * any registration.
     */
    @Override public boolean isHwEncoding() {
        synchronized (configLock) {
            return VideoQualityPolicy.isHardwareCodec(codecType);
        }
    }
    /**
     * The requested rate is capped by the frame rate's denominator that the camera last delivered.
     * For example, a request of 24 with a capture denominator of 15 returns 15. The two locks are
     * taken one after the other, never nested.
     */
    final int getTargetFps() {
        int fps;
        synchronized (sizeLock) {
            fps = frameRate;
        }
        synchronized (formatLock) {
            if (captureFormat != null) {
                if (fps > captureFormat.denominator)
                    fps = captureFormat.denominator;
            }
        }
        return fps;
    }
    /**
     * Must run on the sender thread, and the caller treats any non-zero result as failure. The
     * codec type is chosen from the current crop size, and the bitrate controller is told the
     * level before the suggested bitrate is read from it.
     */
    final int registerSendCodec() {
        threadChecker.checkIsOnValidThread();
        int fps = getTargetFps();
        synchronized (configLock) {
            codecType = VideoQualityPolicy.chooseCodecForSize(context, cropWidth, cropHeight);
            BitrateController.getInstance().setVideoLevel(codecType);
            int hwLevel;
            // Hardware levels 1 and 2 map to 0, levels 3 and 4 map to 1, and every other level
            // maps to 2.
            switch (HardwareLevel.getHardwareLevel()) {
                case 1:
                case 2:
                    hwLevel = 0;
                    break;
                case 3:
                case 4:
                    hwLevel = 1;
                    break;
                default:
                    hwLevel = 2;
                    break;
            }
            String extra = "";
            // Extra codec parameters are built only for protocol versions above 0 and codec type
            // 1. frameSkip also needs live mode and a crop size of pixel level 4 or more.
            // codecFlags then marks the frames sent in onEncoded.
            if (protocolVersion > 0) {
                if (codecType == 1) {
                    codecFlags = 1;
                    CodecParams params = new CodecParams();
                    params.layerType = 4;
                    params.layerCount = 16;
                    params.interval = -1;
                    params.frameSkip = codecFrameSkip && VideoQualityPolicy.pixelsToLevel(cropWidth, cropHeight) >= 4;
                    extra = params.toParamString();
                }
            }
            // A bitrate of 0 takes the suggested initial value, and anything below the suggested
            // minimum is raised to it. For example, with init 600 and min 200, a stored bitrate of
            // 0 becomes 600 and a stored 150 becomes 200.
            BitrateRange bitrate = BitrateController.getInstance().getSuggestedBitrate();
            this.bitrate = this.bitrate == 0 ? bitrate.init : this.bitrate;
            if (this.bitrate < bitrate.min)
                this.bitrate = bitrate.min;
            // Flag 64 also makes the frame path skip the rotation swap and aspect fitting, so the
            // encoder is given the raw capture size.
            if (HwCodecCompat.hasFlag(64L)) {
                nativeEncoder.encodeRawData(nativeEncoder.engineHandle, true);
            }
            return nativeEncoder.registerSendCodec(nativeEncoder.engineHandle, codecType, cropWidth, cropHeight, fps, this.bitrate, 5242880, hwLevel, extra);
        }
    }
    /**
     * A true entry in bufferFree marks a free slot, and the constructor starts both as free. This
     * returns the first free slot and marks it taken, or -1 when both are in flight.
     */
    final int acquireFrameBuffer() {
        synchronized (bufferLock) {
            int buffer = -1;
            for (int i = 0; i < 2; ++i) {
                if (bufferFree[i]) {
                    bufferFree[i] = false;
                    buffer = i;
                    break;
                }
            }
            return buffer;
        }
    }
    /**
     * Indices outside 0..1, such as the -1 that acquireFrameBuffer returns when both slots are
     * busy, are ignored.
     */
    final void releaseFrameBuffer(int index) {
        synchronized (bufferLock) {
            if (index >= 0 && index < 2)
                bufferFree[index] = true;
        }
    }
    /**
     * Starts the sender thread and blocks until the native encoder is acquired and bound on it.
     * handlerLock is held across the wait, which works because the lock is reentrant for this
     * thread and the posted task never takes it.
     */
    public VideoSender(Context context, EglBase.Context eglContext, MediaEngine engine, EngineCallback callback) {
        synchronized (handlerLock) {
            this.context = context;
            this.engine = engine;
            this.listener = callback;
            this.frameRateDecimator = new VideoDecimator();
            this.packetBuilder = new PacketBuilder();
            this.eglContext = eglContext;
            this.senderThread = new HandlerThread("sender", Process.THREAD_PRIORITY_URGENT_DISPLAY);
            this.senderThread.start();
            this.handler = new Handler(this.senderThread.getLooper());
            this.threadChecker = new ThreadChecker();
            // Both capture slots start free.
            Arrays.fill(this.bufferFree, true);
            this.nativeEncoder = new VideoNative();
            this.runOnSenderThreadAndWait(new Runnable() {
                @Override public void run() {
                    nativeEncoder.acquire();
                    nativeEncoder.registerSender(nativeEncoder.engineHandle, VideoSender.this);
                    nativeEncoder.bindSnapshooter(new VideoSnapshooter(VideoSender.this.context, 0L, VideoSender.this));
                    // From here on, threadChecker accepts only the sender thread, so every checked
                    // method must be reached through a post.
                    threadChecker.thread = Thread.currentThread();
                }
            });
        }
    }
    /**
     * Teardown order: native resources are released on the sender thread, then the handler is
     * cleared under handlerLock so later posts fail, and only then does the looper quit. The wait
     * holds no lock, so a callback posting from the sender thread meanwhile does not block. A
     * later call returns early because the handler is already null.
     */
    @Override public void dispose() {
        OrcTrace.logInfo(TAG, "dispose");
        synchronized (handlerLock) {
            if (handler == null)
                return;
        }
        runOnSenderThreadAndWait(new Runnable() {
            @Override public void run() {
                nativeEncoder.bindRender(0L);
                nativeEncoder.release();
            }
        });
        synchronized (handlerLock) {
            handler = null;
        }
        // Quitting the looper discards tasks that are still queued. Any frame slots those tasks
        // held stay marked as taken.
        senderThread.quit();
        // Renderers and the capturer are torn down after the native side has let go of them on the
        // sender thread.
        synchronized (renderLock) {
            if (renderer != null) {
                renderer.dispose();
                renderer = null;
            }
            if (surfaceRender != null) {
                surfaceRender.release();
                surfaceRender = null;
            }
        }
        synchronized (capturerLock) {
            if (capturer != null) {
                try {
                    capturer.stopCapture();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                capturer.dispose();
                capturer = null;
            }
            if (surfaceTextureHelper != null)
                surfaceTextureHelper.dispose();
        }
        // The total number of packets handed to the engine over this sender's life.
        OrcTrace.logInfo(TAG, "statistics -> (send:" + sentFrameCount + ")");
    }
    /**
     * The stored orientation is passed to encodeCaptureFrame for every frame sent.
     */
    @Override public void setDeviceOrientation(int orientation) {
        synchronized (orientationLock) {
            deviceOrientation = orientation;
            OrcTrace.logInfo(TAG, "device orientation->" + orientation);
        }
    }
    final int getDeviceOrientation() {
        synchronized (orientationLock) {
            return deviceOrientation;
        }
    }
    /**
     * The id tags every event forwarded to the engine callback.
     */
    @Override public void setLocalUid(long id) {
        OrcTrace.logInfo(TAG, "setChannelId->" + id);
        synchronized (channelLock) {
            channelId = id;
        }
    }
    final long getChannelId() {
        synchronized (channelLock) {
            return channelId;
        }
    }
    /**
     * Uses the crop size once the frame path has computed one, and falls back to the requested
     * capture size before that.
     */
    @Override public int getVideoQuality() {
        int width = 0, height = 0;
        synchronized (configLock) {
            if (cropWidth * cropHeight > 0) {
                width = cropWidth;
                height = cropHeight;
            }
        }
        if (width * height == 0) {
            synchronized (sizeLock) {
                width = frameWidth;
                height = frameHeight;
            }
        }
        return VideoQualityPolicy.pixelsToLevel(width, height);
    }
    /**
     * Refused while a capturer exists. If the camera cannot be opened or configured, the listener
     * gets onCapturerStarted(false) and the decimator and bitrate listener are left untouched.
     */
    @Override public void startCapture(boolean preferFront, int width, int height, int fps) {
        OrcTrace.logInfo(TAG, "start : " + (preferFront ? "front" : "back") + width + "x" + height + "@" + fps);
        synchronized (capturerLock) {
            if (capturer != null) {
                OrcTrace.logError(TAG, "startSend : Capturer is running!");
                return;
            }
        }
        // The requested size and rate are stored even if opening the camera fails, so later
        // getTargetFps and getVideoQuality calls use them.
        synchronized (sizeLock) {
            frameWidth = width;
            frameHeight = height;
            frameRate = fps;
        }
        synchronized (capturerLock) {
            // Index 1 is used to look up the camera when the front camera is preferred, and index
            // 0 otherwise.
            String deviceName = CameraManager.getCameraInfo(preferFront ? 1 : 0);
            OrcTrace.logInfo(TAG, "startSend on camera : " + deviceName);
            try {
                capturer = new CameraCapturer(deviceName, cameraListener);
            } catch (Exception e) {
                OrcTrace.logError(TAG, e.getMessage());
            }
            // If initialization or configuration throws, the capturer and its texture helper are
            // disposed and cleared, so the next startCapture is not refused.
            if (capturer != null) {
                try {
                    surfaceTextureHelper = SurfaceTextureHelper.create("capturer", eglContext);
                    capturer.initialize(surfaceTextureHelper, context, capturerListener, previewView);
                    capturer.configure(width, height, fps);
                } catch (Exception e) {
                    capturer.dispose();
                    capturer = null;
                    if (surfaceTextureHelper != null)
                        surfaceTextureHelper.dispose();
                    surfaceTextureHelper = null;
                    OrcTrace.logError(TAG, e.getMessage());
                }
            }
            // The failure reaches the listener through the sender thread, like the success case
            // from capturerListener.
            if (capturer == null) {
                postToSenderThread(new Runnable() {
                    @Override public void run() {
                        if (listener != null)
                            listener.onCapturerStarted(false);
                    }
                });
                return;
            }
        }
        // The decimator target and the bitrate listener are set only after the camera started, and
        // stopCapture undoes the listener registration.
        this.frameRateDecimator.setTargetFrameRate(fps);
        BitrateController.getInstance().setListener(VideoSender.this, true);
        synchronized (statsLock) {
            // Starts the first statistics window that onFrame measures.
            this.fpsWindowStart = SystemClock.elapsedRealtime();
        }
    }
    /**
     * Unregisters from bitrate updates first. Each capturer is stopped before it is disposed.
     */
    @Override public void stopCapture() {
        OrcTrace.logInfo(TAG, "stop");
        BitrateController.getInstance().setListener(VideoSender.this, false);
        synchronized (capturerLock) {
            if (capturer == null) {
                OrcTrace.logError(TAG, "stopSend : capturer is null");
            } else {
                try {
                    this.capturer.stopCapture();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                capturer.dispose();
                capturer = null;
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
        }
    }
    @Override public void switchCamera() {
        OrcTrace.logInfo(TAG, "switchCamera");
        synchronized (capturerLock) {
            if (capturer == null) {
                // This report goes to the listener directly on the caller's thread, with code 11,
                // the same code as a failed switch.
                if (listener != null)
                    listener.onChannelMessage(getChannelId(), 11, "switchCamera : capturer is null");
                return;
            }
            // Only capturers that implement FrameRenderer can switch. Any other kind is left as it
            // is without a report.
            if (capturer instanceof FrameRenderer)
                ((FrameRenderer) capturer).switchCamera(switchListener);
        }
    }
    /**
     * Only a changed estimate or a codec reset leads to a new bitrate, which is the suggested
     * initial value applied through setBitrate.
     */
    @Override public void onBitrateChanged(final boolean changed, boolean dropFrame, boolean resetCodec) {
        if (changed || resetCodec) {
            BitrateRange bitrate = BitrateController.getInstance().getSuggestedBitrate();
            setBitrate(bitrate.init);
        }
    }
    /**
     * This and the next two render events are reposted to the sender thread and forwarded with the
     * local channel id.
     */
    @Override public void onVideoFpsReported(final int fps) {
        postToSenderThread(new Runnable() {
            @Override public void run() {
                if (listener != null)
                    listener.onVideoFpsReported(getChannelId(), fps);
            }
        });
    }
    @Override public void onFirstFrameRendered() {
        postToSenderThread(new Runnable() {
            @Override public void run() {
                if (listener != null)
                    listener.onFirstFrameRendered(getChannelId());
            }
        });
    }
    @Override public void onFrameResolutionChanged(final int width, final int height, final int rotation) {
        postToSenderThread(new Runnable() {
            @Override public void run() {
                if (listener != null)
                    listener.onFrameResolutionChanged(getChannelId(), width, height, rotation);
            }
        });
    }
    /**
     * Invoked by the native encoder. The thread check requires the sender thread, where
     * registerSender bound this object. encodedFrame is created in the frame path when the crop
     * size first changes from 0, and it holds the width and height used in the headers.
     */
    @Override public int onEncoded(ByteBuffer content, int dataLen, byte type, byte tempId, long timestampMs, long transTimeUs, boolean isRemote, int rotation) {
        threadChecker.checkIsOnValidThread();
        // The direct copy buffer only grows. It is reallocated when an incoming buffer has more
        // capacity than the current one.
        if (this.encodedBuffer == null || this.encodedBuffer.capacity() < content.capacity())
            this.encodedBuffer = ByteBuffer.allocateDirect(content.capacity());
        // Both positions are reset, so put copies the incoming buffer from 0 up to its limit into
        // the start of encodedBuffer.
        content.rewind();
        this.encodedBuffer.rewind();
        this.encodedBuffer.put(content);
        this.encodedFrame.dataLen = dataLen;
        this.encodedFrame.data = this.encodedBuffer;
        this.encodedFrame.keyFrame = type;
        this.encodedFrame.temporalLayer = tempId;
        this.encodedFrame.absTimestamp = timestampMs;
        // Remote frames carry the inverse rotation. Example: rotation 90 gives 270, and rotation 0 gives
        // (360 - 0) % 360 = 0.
        this.encodedFrame.rotate = isRemote ? (360 - rotation) % 360 : rotation;
        long collectTime = SystemClock.elapsedRealtime();
        if (isSending()) {
            this.threadChecker.checkIsOnValidThread();
            // The group number changes on each key frame and stays in 0..126. The first key frame
            // gives 1, and the 127th wraps back to 0.
            if (encodedFrame.keyFrame == 1) {
                ++groupCounter;
                if (groupCounter == 127)
                    groupCounter = 0;
            }
            encodedFrame.group = groupCounter;
            encodedFrame.flags = codecFlags;
            encodedFrame.highPriority = false;
            // Key frames always get high priority. With codec flag 1 and protocol 1 or 2, temporal
            // layers 0 and 1 also get it.
            if (encodedFrame.keyFrame == 1) {
                encodedFrame.highPriority = true;
            } else if (protocolVersion > 0 && (codecFlags & 1) != 0
                    && (encodedFrame.temporalLayer == 0 || encodedFrame.temporalLayer == 1)) {
                encodedFrame.highPriority = true;
            }
            // 24 bytes is the largest header below, so the array can hold the header plus the full
            // payload capacity.
            if (encodedArray == null || encodedArray.length < encodedFrame.data.capacity() + 24)
                encodedArray = ByteBuffer.allocate(encodedFrame.data.capacity() + 24).array();
            PacketBuilder builder = packetBuilder;
            BufferedFrame frame = encodedFrame;
            int packetSize;
            // packet header layout depends on the protocol version
            switch (protocolVersion) {
                // Version 0 uses a 20-byte header: payload length, timestamp, width and height as
                // int, long, int and int.
                case 0: {
                    int length = 20 + frame.dataLen;
                    if (builder.buffer.capacity() < length)
                        builder.buffer = ByteBuffer.allocate(length);
                    builder.writer.setBuffer(builder.buffer.array());
                    builder.writer.putInt(frame.dataLen).putLong(frame.absTimestamp);
                    builder.writer.putInt(frame.width).putInt(frame.height);
                    builder.writer.readFrom(frame.data, frame.dataLen);
                    packetSize = builder.writer.copyOut(encodedArray);
                    break;
                }
                // Version 1 uses a 24-byte header that starts with its own length, 24, followed by
                // the timestamp, 16-bit width and height, group, key-frame flag, temporal layer, a
                // zero byte and the flags.
                case 1: {
                    int length = frame.dataLen + 24;
                    if (builder.buffer.capacity() < length)
                        builder.buffer = ByteBuffer.allocate(length);
                    builder.writer.setBuffer(builder.buffer.array());
                    builder.writer.putInt(24).putLong(frame.absTimestamp);
                    builder.writer.putShort((short) frame.width).putShort((short) frame.height);
                    builder.writer.putByte((byte) frame.group).putByte(frame.keyFrame);
                    builder.writer.putByte(frame.temporalLayer).putByte((byte) 0);
                    builder.writer.putInt(frame.flags);
                    builder.writer.readFrom(frame.data, frame.dataLen);
                    packetSize = builder.writer.copyOut(encodedArray);
                    break;
                }
                // Version 2 has the same 24-byte layout as version 1, except that the byte after
                // the temporal layer carries the rotation code.
                case 2: {
                    int length = frame.dataLen + 24;
                    if (builder.buffer.capacity() < length)
                        builder.buffer = ByteBuffer.allocate(length);
                    builder.writer.setBuffer(builder.buffer.array());
                    builder.writer.putInt(24).putLong(frame.absTimestamp);
                    builder.writer.putShort((short) frame.width).putShort((short) frame.height);
                    builder.writer.putByte((byte) frame.group).putByte(frame.keyFrame);
                    builder.writer.putByte(frame.temporalLayer);
                    // rotation is sent as quarter turns
                    int rotationCode;
                    // 360 is treated as 0, and any angle that is not a multiple of 90 is also sent
                    // as 0.
                    switch (frame.rotate) {
                        case 0:
                        case 360:
                            rotationCode = 0;
                            break;
                        case 90:
                            rotationCode = 1;
                            break;
                        case 180:
                            rotationCode = 2;
                            break;
                        case 270:
                            rotationCode = 3;
                            break;
                        default:
                            rotationCode = 0;
                            break;
                    }
                    builder.writer.putByte((byte) rotationCode);
                    builder.writer.putInt(frame.flags);
                    builder.writer.readFrom(frame.data, frame.dataLen);
                    packetSize = builder.writer.copyOut(encodedArray);
                    break;
                }
                default:
                    packetSize = -1;
                    break;
            }
            // Without an engine the packet is dropped and sentFrameCount is left unchanged. The
            // engine gets priority 2 for high-priority frames and 0 otherwise.
            if (engine != null) {
                engine.sendVideoPacket(encodedArray, packetSize, encodedFrame.highPriority ? 2 : 0);
                sentFrameCount++;
            }
        }
        // At most 8 trace lines, one every 20 frames. The limit is reset by restartEncoder, setFrameRate
        // and setResolution.
        if (traceLogCount.get() < 8 && traceFrameCount++ % 20 == 0) {
            long currentTime = SystemClock.elapsedRealtime();
            // timestampMs is measured from the engine start time, so the engine start is
            // subtracted as well to get the age of the frame now.
            long sendTime = currentTime - timestampMs - EngineTiming.startElapsedRealtime;
            OrcTrace.logInfo(TAG, "trace Frame to send:" + sendTime + " encTime:" + transTimeUs + " sendTime:" + (currentTime - collectTime) + " keyFrame:" + (type == 1));
            traceLogCount.incrementAndGet();
        }
        return 0;
    }
    /**
     * Returns false when flag 128 is set or after dispose. Passing null detaches the current view,
     * and the native renderer is rebound in either case.
     */
    @Override public boolean setupCanvas(SurfaceViewRender render, boolean mirror, int scaleMode) {
        if (HwCodecCompat.hasFlag(128L))
            return false;
        synchronized (handlerLock) {
            if (this.handler == null)
                return false;
        }
        synchronized (renderLock) {
            if (render != null) {
                // A view already attached to this channel only has its mirror and scaling updated,
                // and the native binding is left as it is. A view attached elsewhere, or one
                // attached while this sender holds none, throws.
                if (render.attached()) {
                    if (this.surfaceRender == null)
                        throw new RuntimeException("the canvas already attached a user");
                    if (render.attachedId() != getChannelId())
                        throw new RuntimeException("A render already exists");
                    this.surfaceRender.setMirror(mirror);
                    this.surfaceRender.setScalingType(DisplayUtils.toScaleType(scaleMode));
                    this.surfaceRender.requestLayout();
                    return true;
                }
                // The view must be claimed for this channel id before init, so a second sender
                // cannot take it.
                if (!render.tryAttachId(getChannelId())) {
                    OrcTrace.logError(TAG, getChannelId(), "try attach id error");
                    return false;
                }
                render.init(eglContext, this);
                render.setMirror(mirror);
                render.setScalingType(DisplayUtils.toScaleType(scaleMode));
                // The previous view is released before the new one takes its place.
                if (surfaceRender != null) {
                    surfaceRender.release();
                    surfaceRender = null;
                }
                surfaceRender = render;
                surfaceRender.requestLayout();
            } else if (surfaceRender != null){
                surfaceRender.release();
                surfaceRender = null;
            }
        }
        // renderLock is released before this blocking call and taken again inside the task on the
        // sender thread, so the caller does not hold it while waiting.
        runOnSenderThreadAndWait(new Runnable() {
            @Override public void run() {
                synchronized (renderLock) {
                    // The native side is unbound before the old renderer is disposed, so it never
                    // holds a renderer that has already been freed.
                    nativeEncoder.bindRender(0L);
                    if (renderer != null) {
                        renderer.dispose();
                        renderer = null;
                    }
                    if (surfaceRender != null) {
                        renderer = new VideoRenderer(surfaceRender);
                        nativeEncoder.bindRender(renderer.nativeRenderer);
                    }
                }
            }
        });
        return true;
    }
    /**
     * Results of takeSnapshot are reposted to the sender thread and forwarded with the channel id.
     */
    @Override public void onSnapshot(long sessionId, final boolean success, final String file) {
        postToSenderThread(new Runnable() {
            @Override public void run() {
                if (listener != null)
                    listener.onSnapshot(getChannelId(), success, file);
            }
        });
    }
    /**
     * While the camera is not delivering, the rate is only stored and startCapture or the next
     * call applies it. Otherwise the capturer is reconfigured only when the new rate exceeds what
     * the current capture format allows.
     */
    @Override public void setFrameRate(int fps) {
        if (!capturing.get()) {
            synchronized (sizeLock) {
                frameRate = fps;
            }
            return;
        }
        int fpsLimit, oldFps;
        synchronized (sizeLock) {
            oldFps = frameRate;
        }
        synchronized (formatLock) {
            // Before the first frame has been seen there is no capture format, and the previously
            // requested rate acts as the limit.
            fpsLimit = captureFormat == null ? oldFps : captureFormat.denominator;
        }
        synchronized (sizeLock) {
            if (fps > fpsLimit)
                changeCaptureFormat(frameWidth, frameHeight, fps);
            frameRate = fps;
        }
        // The decimator target follows the new rate at once. The encoder learns it on the sender
        // thread through updateFramerate.
        this.frameRateDecimator.setTargetFrameRate(fps);
        postToSenderThread(new Runnable() {
            @Override public void run() {
                updateFramerate();
            }
        });
        resetFpsWindow();
        resetRequestCount();
    }
    /**
     * The capturer is reconfigured only when the size differs. If there is no capturer,
     * changeCaptureFormat logs an error and the new size is still stored.
     */
    @Override public void setResolution(int width, int height) {
        OrcTrace.logInfo(TAG, "setFrameSize " + width + "x" + height);
        synchronized (sizeLock) {
            if (width != frameWidth || height != frameHeight) {
                changeCaptureFormat(width, height, frameRate);
            } else {
                OrcTrace.logInfo(TAG, "frame  " + width + "x" + height + " already exist!");
            }
            frameWidth = width;
            frameHeight = height;
        }
        resetFpsWindow();
        resetRequestCount();
    }
    private void changeCaptureFormat(int width, int height, int framerate) {
        synchronized (capturerLock) {
            if (capturer == null) {
                OrcTrace.logError(TAG, "changeCaptureFormat : Capturer is null!");
                return;
            }
            capturer.reconfigure(width, height, framerate);
        }
    }
    @Override public boolean isRunning() {
        return capturing.get();
    }
    /**
     * The view is only read when startCapture initializes the next capturer.
     */
    @Override public void setPreviewDisplay(SurfaceView view) {
        synchronized (capturerLock) {
            this.previewView = view;
        }
    }
    /**
     * When enabled, each frame that survives decimation is offered to the engine callback's
     * deliverFrame before encoding.
     */
    @Override public void setFrameFilterEnabled(boolean enabled) {
        OrcTrace.logInfo(TAG, "set frame filter " + enabled);
        this.frameFilterEnabled.set(enabled);
    }
    @Override public boolean isFrameFilterEnabled() {
        return frameFilterEnabled.get();
    }
    private SurfaceTextureHelper surfaceTextureHelper;
    private SurfaceView previewView;
    private SurfaceHandler capturer;
    Context context;
    private MediaEngine engine;
    private final Object capturerLock = new Object();
    VideoDecimator frameRateDecimator;
    AtomicBoolean frameFilterEnabled = new AtomicBoolean(false);
    BufferedFrame encodedFrame;
    private ByteBuffer encodedBuffer;
    VideoNative nativeEncoder;
    /**
     * The group number written into each packet, advanced on key frames in onEncoded.
     */
    private byte groupCounter = 0;
    /**
     * The reusable output packet array, grown to the payload capacity plus 24.
     */
    private byte[] encodedArray;
    private long sentFrameCount = 0;
    EngineCallback listener = null;
    /**
     * Set once, when the first frame after decimation is reported through
     * onFirstVideoFrameAvailable.
     */
    boolean started = false;
    /**
     * -1 until the first onCameraOpening event.
     */
    int cameraId = -1;
    final Object cameraIdLock = new Object();
    /**
     * One heap buffer per frame slot. Each grows to the largest frame copied into it and is reused
     * afterwards.
     */
    ByteBuffer[] captureBuffers = new ByteBuffer[2];
    /**
     * A true entry means the slot is free. Slots are taken on the camera thread and released by
     * the sender task, or on the camera thread when the post fails.
     */
    private boolean[] bufferFree = new boolean[2];
    private final Object bufferLock = new Object();
    VideoRenderer renderer = null;
    SurfaceViewRender surfaceRender = null;
    final Object renderLock = new Object();
    ThreadChecker threadChecker;
    private HandlerThread senderThread;
    private final Object handlerLock = new Object();
    /**
     * Null after dispose. Every post reads it under handlerLock.
     */
    private Handler handler;
    /**
     * Requested capture size and rate, guarded by sizeLock.
     */
    private int frameWidth;
    private int frameHeight;
    int frameRate;
    final Object sizeLock = new Object();
    /**
     * Size and rotation of the last frame given to the encoder. A change forces the crop to be
     * recomputed.
     */
    int encWidth;
    int encHeight;
    int encRotation;
    /**
     * The rate of the last captured frame. Its denominator caps the target fps.
     */
    VideoFormat.FrameRate captureFormat;
    final Object formatLock = new Object();
    FitSize remoteFitSize = null;
    /**
     * autoCrop enables fitting to remoteFitSize. autoCropDirty asks the next frame to recompute
     * the crop.
     */
    boolean autoCrop = true;
    boolean autoCropDirty = true;
    /**
     * The encoded size after any rotation swap and aspect fit. Codec choice, video quality and the
     * packet headers all use it.
     */
    int cropWidth;
    int cropHeight;
    /**
     * Versions 0, 1 and 2 have a packet layout in onEncoded.
     */
    private int protocolVersion = 2;
    /**
     * Starts true, so the first frame registers the codec. It is read and cleared under configLock
     * in the frame path.
     */
    boolean codecReset = true;
    private int pixelFormat = 5;
    private int codecFlags = 0;
    private int codecType = 1;
    private int bitrate = 0;
    private boolean codecFrameSkip = false;
    final Object configLock = new Object();
    private boolean sendingEnabled = false;
    private final Object sendingLock = new Object();
    private boolean renderingEnabled = false;
    private final Object renderingLock = new Object();
    long channelId;
    private final Object channelLock = new Object();
    private int deviceOrientation = 0;
    private final Object orientationLock = new Object();
    private PacketBuilder packetBuilder;
    AtomicBoolean capturing = new AtomicBoolean(false);
    private EglBase.Context eglContext;
    /**
     * The window length is 20 s times this scale. fpsWindowCount decides when the scale grows.
     */
    int fpsWindowScale = 1;
    int fpsWindowCount = 0;
    long fpsWindowStart = 0;
    long inputFrameCount = 0;
    long droppedByBuffer = 0;
    long droppedByFps = 0;
    final Object statsLock = new Object();
    /**
     * A reused frame object handed to deliverFrame when filtering is enabled.
     */
    NRtcVideoFrame frameBuffer;
    /**
     * Receives capture events and raw frames from the capturer. Only onFrame does the heavy work,
     * and only its posted task touches the encoder.
     */
    private FrameSink capturerListener = new FrameSink() {
        // The capturing flag is set here and cleared in onCapturerStopped. setFrameRate and
        // isRunning read it.
        @Override public void onCapturerStarted(final boolean success) {
            capturing.set(true);
            OrcTrace.logInfo(TAG, "onCapturerStarted -> " + success);
            postToSenderThread(new Runnable() {
                @Override public void run() {
                    if (listener != null)
                        listener.onCapturerStarted(success);
                }
            });
        }
        @Override public void onCapturerStopped() {
            capturing.set(false);
            OrcTrace.logInfo(TAG, "onCapturerStopped");
            postToSenderThread(new Runnable() {
                @Override public void run() {
                    if (listener != null)
                        listener.onCapturerStopped();
                }
            });
        }
        // Runs on the capturer's thread. It copies the frame into a free slot and posts processing
        // to the sender thread, or counts a buffer drop when both slots are busy. It then updates
        // the periodic statistics.
        @Override public void onFrame(ByteBuffer content, final int dataLen, VideoFormat info, final int rotation, final boolean mirror, final long timestampMs) {
            synchronized (statsLock) {
                inputFrameCount++;
            }
            final int slot = acquireFrameBuffer();
            if (slot != -1) {
                ByteBuffer buffer = captureBuffers[slot];
                // A slot buffer is replaced only when it is missing or too small, so steady frame
                // sizes reuse the same array.
                if (buffer == null || buffer.capacity() < dataLen) {
                    buffer = ByteBuffer.allocate(dataLen);
                    captureBuffers[slot] = buffer;
                }
                // The whole content buffer, from 0 to its limit, is copied into the slot.
                content.position(0);
                buffer.position(0);
                buffer.put(content);
                // The fields of the frame info are copied into locals, so the posted task uses the
                // values from this call.
                final int srcWidth = info.width;
                final int srcHeight = info.height;
                final VideoFormat.FrameRate srcRate = info.rate;
                final int srcImageFormat = info.imageFormat;
                if (!postToSenderThread(new Runnable() {
                    @Override public void run() {
                        threadChecker.checkIsOnValidThread();
                        // The timestamp relative to the engine start, passed to the encoder as the
                        // frame's time.
                        final long encDelayMs = timestampMs - EngineTiming.startElapsedRealtime;
                        final VideoDecimator decimator = frameRateDecimator;
                        long now = SystemClock.elapsedRealtime();
                        float measuredRate;
                        // The statistics window on the camera thread measures the decimator too,
                        // under the same lock.
                        synchronized (decimator) {
                            // frameTimes[0] is 0 only before the first frame, so the first
                            // timestamp is stored without shifting. After that the newest 90
                            // arrival times are kept, newest at index 0.
                            if (decimator.frameTimes[0] != 0) {
                                for (int index = 88; index >= 0 ; --index)
                                    decimator.frameTimes[index + 1] = decimator.frameTimes[index];
                            }
                            decimator.frameTimes[0] = now;
                            decimator.updateFrameRate(now);
                            measuredRate = decimator.frameRate;
                        }
                        // decide frame drop
                        boolean dropFrame = false;
                        // No drop decision is made until the decimator reports a positive rate, so
                        // early frames always pass.
                        if (measuredRate > 0) {
                            // The measured rate is rounded to the nearest integer, for example
                            // 29.6 becomes 30.
                            int currFrameRate = (int)(measuredRate + 0.5f);
                            // A target of 0 drops every frame.
                            if (decimator.targetFrameRate.get() == 0) {
                                dropFrame = true;
                            } else if (currFrameRate > decimator.targetFrameRate.get()) {
                                int ignoredCount;
                                int num = currFrameRate - decimator.targetFrameRate.get();
                                // leftover is carried over from the last cycle. It can be
                                // negative (see below), so a negative sum is reset to 0.
                                if ((ignoredCount=decimator.leftover + num) < 0) {
                                    ignoredCount = 0;
                                    decimator.leftover = 0;
                                }
                                // When at least half the frames must go, each cycle drops
                                // ignoredCount / target frames and then keeps one. For example, 30
                                // fps measured against a target of 15 drops one and keeps one, and
                                // against a target of 10 drops two and keeps one.
                                if (ignoredCount == 0 || currFrameRate <= 2 * ignoredCount) {
                                    decimator.outputFrames = 0;
                                    num = ignoredCount / decimator.targetFrameRate.get();
                                    if (decimator.droppedFrames < num) {
                                        dropFrame = true;
                                        decimator.droppedFrames++;
                                    } else {
                                        decimator.leftover = ignoredCount % decimator.targetFrameRate.get();
                                        decimator.droppedFrames = 0;
                                    }
                                } else if (decimator.droppedFrames != 0) {
                                    decimator.droppedFrames = 0;
                                    dropFrame = true;
                                } else {
                                    num = currFrameRate / ignoredCount;
                                    if (decimator.outputFrames < num) {
                                        decimator.outputFrames++;
                                    } else {
                                        dropFrame = true;
                                        // The negative leftover shrinks the excess in the next
                                        // cycle. At 30 fps with a target of 22, the excess of 8
                                        // keeps 3 frames per drop and leaves 30 % 8 = 6, so
                                        // leftover is -2. The next cycle uses an excess of 6 and
                                        // keeps 5.
                                        decimator.leftover = -(currFrameRate % ignoredCount) / 3;
                                        decimator.outputFrames = 1;
                                    }
                                }
                            }
                        }
                        if (!dropFrame) {
                            // map the capture pixel format to the native frame format
                            int V_Format;
                            // NV21 and YUY2 are mapped to the native format codes 13 and 9. Every
                            // other format is sent as 0.
                            switch (srcImageFormat) {
                                case ImageFormat.NV21:
                                    V_Format = 13;
                                    break;
                                case ImageFormat.YUY2:
                                    V_Format = 9;
                                    break;
                                default:
                                    V_Format = 0;
                                    break;
                            }
                            int length = dataLen;
                            int width = srcWidth;
                            int height = srcHeight;
                            int localRotation = rotation;
                            // The filter works on the slot buffer itself. Only its length, size,
                            // format and rotation are read back afterwards, so changed pixels must
                            // be written into that buffer.
                            if (VideoSender.this.frameFilterEnabled.get()) {
                                if (listener != null) {
                                    if (VideoSender.this.frameBuffer == null)
                                        VideoSender.this.frameBuffer = new NRtcVideoFrame();
                                    VideoSender.this.frameBuffer.data = captureBuffers[slot];
                                    VideoSender.this.frameBuffer.dataLen = length;
                                    VideoSender.this.frameBuffer.width = width;
                                    VideoSender.this.frameBuffer.height = height;
                                    VideoSender.this.frameBuffer.rotate = localRotation;
                                    VideoSender.this.frameBuffer.format = V_Format;
                                    // A non-zero result discards the frame. The slot is freed
                                    // first, and the frame is not counted in droppedByFps.
                                    if (listener.deliverFrame(VideoSender.this.frameBuffer) != 0) {
                                        VideoSender.this.releaseFrameBuffer(slot);
                                        return;
                                    }
                                    length = VideoSender.this.frameBuffer.dataLen;
                                    width = VideoSender.this.frameBuffer.width;
                                    height = VideoSender.this.frameBuffer.height;
                                    V_Format = VideoSender.this.frameBuffer.format;
                                    localRotation = VideoSender.this.frameBuffer.rotate;
                                }
                            }
                            boolean reRegister = false;
                            boolean needUpdateFormat = false;
                            // A change in size or rotation forces the crop to be recomputed below.
                            // A change in the capture frame rate updates the encoder's rate.
                            synchronized (VideoSender.this.formatLock) {
                                if (encWidth != width
                                        || encHeight != height
                                        || encRotation != localRotation) {
                                    encWidth = width;
                                    encHeight = height;
                                    encRotation = localRotation;
                                    reRegister = true;
                                }
                                if (captureFormat == null) {
                                    captureFormat = new VideoFormat.FrameRate(srcRate.numerator, srcRate.denominator);
                                } else if (!srcRate.equals(captureFormat)) {
                                    captureFormat = new VideoFormat.FrameRate(srcRate.numerator, srcRate.denominator);
                                    needUpdateFormat = true;
                                }
                            }
                            // This already runs on the sender thread. For codec type 1 it sets
                            // codecReset, which the block below reads, so the encoder is
                            // re-registered on this same frame.
                            if (needUpdateFormat)
                                updateFramerate();
                            boolean needEncoderUpdate = false;
                            int deviceWidth, deviceHeight;
                            synchronized (VideoSender.this.configLock) {
                                if (autoCropDirty || reRegister) {
                                    int oldWidth = cropWidth, oldHeight = cropHeight;
                                    cropWidth = width;
                                    cropHeight = height;
                                    // With flag 64 the crop is the raw frame size, and
                                    // autoCropDirty is never cleared, so the crop is recomputed on
                                    // every frame.
                                    if (!HwCodecCompat.hasFlag(64L)) {
                                        // Frames rotated by a quarter turn are encoded with width
                                        // and height swapped.
                                        if (localRotation == 90 || localRotation == 270) {
                                            cropWidth = height;
                                            cropHeight = width;
                                        }
                                        if (remoteFitSize != null && autoCrop) {
                                            int originWidth = remoteFitSize.width;
                                            int originHeight = remoteFitSize.height;
                                            int oldValue = cropWidth;
                                            int oldValue2 = cropHeight;
                                            // The frame is fitted only when it and the remote size
                                            // have the same orientation, both portrait or both
                                            // landscape. A square size matches either.
                                            if (originHeight >= originWidth && cropHeight >= cropWidth || originHeight <= originWidth && cropHeight <= cropWidth)
                                            {
                                                // The side that is too long for the remote aspect
                                                // ratio is trimmed and rounded down to even. For
                                                // example, a 480x640 crop fitted to 360x640 gives
                                                // 480*640 > 360*640, so the width becomes
                                                // 640*360/640 = 360, which gives 360x640.
                                                if (cropWidth * originHeight > originWidth * cropHeight)
                                                    cropWidth = (cropHeight * originWidth / originHeight) & ~1;
                                                else
                                                    cropHeight = (cropWidth * originHeight / originWidth) & ~1;
                                            }
                                            OrcTrace.logInfo(TAG,"enable video crop: (" + oldValue + "," + oldValue2 + "->" + cropWidth + "," + cropHeight + ")");

                                        }
                                        autoCropDirty = false;
                                    }
                                    // A new crop size gets a fresh frame header, tells the bitrate
                                    // controller the new resolution, and forces re-registration
                                    // below.
                                    if (oldHeight != cropHeight || oldWidth != cropWidth) {
                                        threadChecker.checkIsOnValidThread();
                                        encodedFrame = new BufferedFrame();
                                        encodedFrame.format = 999;
                                        encodedFrame.width = cropWidth;
                                        encodedFrame.height = cropHeight;
                                        BitrateController.getInstance().setVideoResolution(cropWidth, cropHeight);
                                        codecReset = true;
                                    }
                                }
                                deviceWidth = cropWidth;
                                deviceHeight = cropHeight;
                                // The reset request is taken and cleared in one step under the
                                // lock. A reset that other threads request later stays set for the
                                // next frame.
                                needEncoderUpdate = codecReset;
                                codecReset = false;
                            }
                            // onFirstVideoFrameAvailable is sent once, on the first frame that survives the
                            // decimator.
                            if (!started && listener != null) {
                                listener.onFirstVideoFrameAvailable(channelId);
                                started = true;
                            }
                            if (needEncoderUpdate) {
                                // When registration fails and isHwEncoding() holds for the chosen
                                // codec type, hardware encoding is switched off and registration
                                // is retried once. codecReset was cleared when read, whether or
                                // not this succeeds, so a failed registration is not retried on
                                // later frames; a reset requested meanwhile stays for the next.
                                if (registerSendCodec() != 0) {
                                    if (isHwEncoding()) {
                                        OrcTrace.logError(TAG, "register codec failed!");
                                        OrcTrace.logError(TAG, "codec fallback to sw!");
                                        VideoQualityPolicy.setHwEncoder(false);
                                        VideoQualityPolicy.hwEncoderForced.set(false);
                                        if (registerSendCodec() != 0)
                                            OrcTrace.logError(TAG, "register codec failed again!");
                                    }
                                }
                            }
                            // The frame is passed with its captured size and the crop size.
                            // Encoding and local rendering happen only when the native side
                            // accepts it with 0.
                            int result = nativeEncoder.onFrameCaptured(nativeEncoder.engineHandle,
                                    captureBuffers[slot].array(), length, width, height,
                                    V_Format, localRotation, deviceWidth, deviceHeight);
                            if (result == 0) {
                                if (isSending())
                                    nativeEncoder.encodeCaptureFrame(nativeEncoder.engineHandle, encDelayMs, VideoSender.this.getDeviceOrientation(), mirror);
                                if (isRenderingEnabled()) {
                                    // The render rotation cancels the display rotation. For
                                    // example, a display rotation of 90 gives (360 - 90) % 360 =
                                    // 270.
                                    int deviceOrientation = DisplayUtils.getDisplayRotation(VideoSender.this.context);
                                    int rotation = (360 - deviceOrientation) % 360;
                                    nativeEncoder.renderCaptureFrame(nativeEncoder.engineHandle, rotation, mirror);
                                }
                            }
                        } else {
                            // Frames dropped by the decimator are counted for the statistics log.
                            synchronized (VideoSender.this.statsLock) {
                                droppedByFps++;
                            }
                        }
                        // The slot is freed on every path except the filter discard, which freed
                        // it already.
                        releaseFrameBuffer(slot);
                    }
                })) {
                    // When the post is refused, the task never runs, so the slot is freed here.
                    releaseFrameBuffer(slot);
                }
                long currTime;
                synchronized (VideoSender.this.statsLock) {
                    currTime = SystemClock.elapsedRealtime();
                    // The first windows last 20 s, and the scale grows after every second window,
                    // giving 20, 20, 40, 40, 60 s and so on.
                    if (currTime - VideoSender.this.fpsWindowStart >= 20 * 1000 * fpsWindowScale) {
                        int requestFps;
                        synchronized (sizeLock) {
                            requestFps = frameRate;
                        }
                        int fps;
                        long elapsed;
                        // The average input rate is rounded to the nearest integer. For example,
                        // 610 frames in 20000 ms gives (610000 + 10000) / 20000 = 31. elapsed is
                        // at least 20000 here, so it is never 0.
                        fps = (int) ((inputFrameCount * 1000 + (elapsed = currTime - VideoSender.this.fpsWindowStart) / 2) / elapsed);
                        VideoDecimator decimator = frameRateDecimator;
                        int nInputFps, nOutputFps;
                        synchronized (decimator) {
                            decimator.updateFrameRate(SystemClock.elapsedRealtime());
                            nInputFps = (int)(decimator.frameRate + 0.5f);
                            decimator = frameRateDecimator;
                            decimator.updateFrameRate(SystemClock.elapsedRealtime());
                            // The reported output rate is the decimator's measured rate, capped at
                            // the target. For example, a measured 29.6 with a target of 15 reports
                            // 15.
                            nOutputFps = Math.min(decimator.targetFrameRate.get(), (int)(decimator.frameRate + 0.5f));
                        }
                        OrcTrace.logInfo(TAG, "Camera input:" + VideoSender.this.inputFrameCount + ", dropByBuffer:" + VideoSender.this.droppedByBuffer + ", dropByFPS:" + VideoSender.this.droppedByFps);
                        OrcTrace.logInfo(TAG, "Camera Fps:" + fps + ", Decimator In:" + nInputFps + ", Decimator Out:" + nOutputFps);
                        OrcTrace.logInfo(TAG, "Request Fps:" + requestFps + ", Target Fps:" + getTargetFps());
                        fpsWindowCount++;
                        if (fpsWindowCount % 2 == 0)
                            fpsWindowScale++;
                        // All counters restart with the new window.
                        inputFrameCount = 0;
                        droppedByFps = 0;
                        droppedByBuffer = 0;
                        fpsWindowStart = SystemClock.elapsedRealtime();
                    }
                }
            } else {
                // Both slots were still in use by the sender thread, so this frame is dropped
                // without being copied.
                synchronized (VideoSender.this.statsLock) {
                    droppedByBuffer++;
                }
            }
        }
    };
    /**
     * Camera events are reposted to the sender thread and forwarded as channel messages. The codes
     * are 2 for a warning, 3 for an error, 1 for opening, 5 for a start and 4 for a stop.
     */
    private FrameRenderer.ErrorListener cameraListener = new FrameRenderer.ErrorListener() {
        @Override public void onWarning(final String warning) {
            postToSenderThread(new Runnable() {
                @Override public void run() {
                    OrcTrace.logInfo(TAG, "onCamera Error :" + warning);
                    if (VideoSender.this.listener != null)
                        VideoSender.this.listener.onChannelMessage(VideoSender.this.getChannelId(), 2, warning);
                }
            });
        }
        @Override public void onError(final String description) {
            postToSenderThread(new Runnable() {
                @Override public void run() {
                    OrcTrace.logInfo(TAG, "onCameraFreezed :" + description);
                    if (VideoSender.this.listener != null)
                        VideoSender.this.listener.onChannelMessage(VideoSender.this.getChannelId(), 3, description);
                }
            });
        }
        // cameraId is stored before the post, so isFrontCamera and getCameraId see it at once.
        @Override public void onCameraOpening(final int cameraId) {
            synchronized (cameraIdLock) {
                VideoSender.this.cameraId = cameraId;
            }
            postToSenderThread(new Runnable() {
                @Override public void run() {
                    OrcTrace.logInfo(TAG, "onCameraOpening :" + cameraId);
                    if (VideoSender.this.listener != null)
                        VideoSender.this.listener.onChannelMessage(VideoSender.this.getChannelId(), 1, String.valueOf(cameraId));
                }
            });
        }
        @Override public void onStart() {
            postToSenderThread(new Runnable() {
                @Override public void run() {
                    if (VideoSender.this.listener != null)
                        VideoSender.this.listener.onChannelMessage(VideoSender.this.getChannelId(), 5, "open success");
                }
            });
        }
        @Override public void onStop() {
            postToSenderThread(new Runnable() {
                @Override public void run() {
                    OrcTrace.logInfo(TAG, "onCameraClosed");
                    if (VideoSender.this.listener != null)
                        VideoSender.this.listener.onChannelMessage(VideoSender.this.getChannelId(), 4, "");
                }
            });
        }
    };
    /**
     * Results of switchCamera are reposted to the sender thread. Success is reported with code 10
     * and the front flag, and failure with code 11 and the error text.
     */
    private FrameRenderer.StateListener switchListener = new FrameRenderer.StateListener() {
        @Override public void onCameraSwitchDone(final boolean isFront) {
            postToSenderThread(new Runnable() {
                @Override public void run() {
                    OrcTrace.logInfo(TAG, "onCameraSwitchDone :front=" + isFront);
                    if (VideoSender.this.listener != null)
                        VideoSender.this.listener.onChannelMessage(VideoSender.this.getChannelId(), 10, Boolean.toString(isFront));
                }
            });
        }
        @Override public void onCameraSwitchError(final String error) {
            postToSenderThread(new Runnable() {
                @Override public void run() {
                    OrcTrace.logInfo(TAG, "onCameraSwitchError :" + error);
                    if (VideoSender.this.listener != null)
                        VideoSender.this.listener.onChannelMessage(VideoSender.this.getChannelId(), 11, error);
                }
            });
        }
    };
}
