/*
 * Wraps a MediaCodec H.264 hardware encoder for native callers. init picks the encoder through
 * VideoCodecHelper, configures constant bitrate, frame rate and keyframe interval, starts it, and
 * binds it to the calling thread, which every method calling assertOnEncoderThread then requires.
 * Frames go in through dequeueInputBuffer, a buffer from getInputBuffers and then encodeBuffer;
 * output comes back from dequeueOutputBuffer and its index must be returned through
 * releaseOutputBuffer. The codec config data is kept and prepended to each H.264 keyframe,
 * deliverPendingOutputs schedules a native callback on the creating thread's looper, and release
 * tears the codec down with a bounded wait.
 */
package com.netease.nrtc.video2.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.annotation.Keep;
import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.thread.ThreadUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

@Keep
@TargetApi(Build.VERSION_CODES.KITKAT)
public class VideoHwEncoder {
    private static final String TAG = "VideoHwEncoder_J";
    private static final String VIDEO_AVC = "video/avc";
    /**
     * The only codec type init accepts; any other value leaves match null, so init fails.
     */
    private static final int VIDEO_CODEC_H264 = 4;
    private static final int ENCODER_IFRAME_INTERVAL_S = 1;
    // Returned when the codec is no longer usable for dequeueing input buffers.
    private static final int MEDIACODEC_DEQUEUE_RELEASED = -2;
    /**
     * A zero timeout makes dequeueOutputBuffer poll and return at once instead of blocking.
     */
    private static final long DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US = 0L;
    private static final long LOCK_TIMEOUT_MS = 1000L;

    @Keep
    private static VideoHwEncoder runningInstance = null;
    @Keep
    private MediaCodec mediaCodec;
    @Keep
    private ByteBuffer configData = null;
    @Keep
    private ByteBuffer[] outputBuffers;
    @Keep
    private int colorFormat;
    @Keep
    private Thread mediaCodecThread;
    @Keep
    private int videoCodecType;
    @Keep
    private int width;
    @Keep
    private int height;

    private long nativeContext;
    /**
     * Bound to the looper of the thread that constructs the object, so delivery callbacks run on
     * that thread, not on the encoder thread.
     */
    Handler deliveryHandler = new Handler(Looper.myLooper());
    /**
     * nativeContext is read when the runnable runs, so it uses the latest value from
     * deliverPendingOutputs, or 0 after clearDeliverRunnable.
     */
    private Runnable deliverRunnable = new Runnable() {
        @Override
        public void run() {
            nativeDeliverPendingOutputs(nativeContext);
        }
    };

    @Keep
    boolean init(int videoCodecType, int width, int height, int kbps, int fps) {
        OrcTrace.logInfo(TAG, "init hw encoder: " + videoCodecType + " : " + width + " x " + height + ". @ " + kbps
                + " bps. Fps: " + fps + ".");
        // Stored before the already-initialized check, so a rejected second init still overwrites
        // width and height.
        this.width = width;
        this.height = height;
        // A non-null mediaCodecThread marks an instance that is already initialized; only release
        // resets it.
        if (mediaCodecThread != null) {
            OrcTrace.logError(TAG, "HW Encoder already exist!");
            return false;
        }
        String mime = null;
        VideoCodecHelper.EncoderMatch match = null;
        if (videoCodecType == VIDEO_CODEC_H264) {
            mime = VIDEO_AVC;
            match = VideoCodecHelper.findHwEncoder(mime, VideoCodecHelper.encoderWhitelist, VideoCodecHelper
                    .targetColorFormats);
        }
        if (match == null) {
            OrcTrace.logError(TAG, "Can not find HW encoder for " + videoCodecType);
            return false;
        }
        runningInstance = this;
        colorFormat = match.colorFormat;
        mediaCodecThread = Thread.currentThread();
        try {
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            // The value goes unchanged into KEY_BIT_RATE, and setBitrates passes its argument in
            // the same way, so both use the same unit.
            format.setInteger(MediaFormat.KEY_BIT_RATE, kbps);
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, match.colorFormat);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, ENCODER_IFRAME_INTERVAL_S);
            OrcTrace.logDebug(TAG, "  Format: " + format);
            mediaCodec = VideoCodecHelper.createCodec(match.name);
            this.videoCodecType = videoCodecType;
            if (mediaCodec == null) {
                OrcTrace.logError(TAG, "Can not create media encoder");
                return false;
            }
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            // The output buffer array is cached here and refreshed only when dequeueOutputBuffer
            // sees INFO_OUTPUT_BUFFERS_CHANGED.
            outputBuffers = mediaCodec.getOutputBuffers();
            OrcTrace.logInfo(TAG, "Output buffers: " + outputBuffers.length);
            return true;
        } catch (Exception e) {
            OrcTrace.logError(TAG, "init hw encoder failed" + e);
            // A codec created before configure or start threw is released so it does not keep
            // holding platform resources.
            if (mediaCodec != null) {
                mediaCodec.release();
                mediaCodec = null;
            }
        }
        return false;
    }

    @Keep
    void release() {
        OrcTrace.logInfo(TAG, "release encoder");
        assertOnEncoderThread();
        final CountDownLatch latch = new CountDownLatch(1);
        final Runnable releaseRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    OrcTrace.logDebug(TAG, "release hw encoder on release thread");
                    mediaCodec.stop();
                    mediaCodec.release();
                    OrcTrace.logInfo(TAG, "release hw encoder on release thread done");
                } catch (Exception e) {
                    OrcTrace.logError(TAG, "encoder release failed" + e);
                }
                latch.countDown();
            }
        };
        // stop and release run on a separate thread so a codec that hangs there blocks this caller
        // for at most LOCK_TIMEOUT_MS.
        final Thread releaseThread = new Thread(releaseRunnable);
        releaseThread.start();
        if (!ThreadUtils.awaitWithTimeout(latch, LOCK_TIMEOUT_MS)) {
            OrcTrace.logError(TAG, "encoder release timeout");
        }
        // Cleared whether or not release finished in time, which lets init run again; after a
        // timeout the release thread may still be running.
        mediaCodec = null;
        mediaCodecThread = null;
        runningInstance = null;
        OrcTrace.logInfo(TAG, "releaseEncoder done");
    }

    private void assertOnEncoderThread() {
        if (mediaCodecThread.getId() != Thread.currentThread().getId())
            throw new RuntimeException("VideoHwEncoder previously operated on " + mediaCodecThread +
                    " but is now called on " + Thread.currentThread());
    }

    @Keep
    ByteBuffer[] getInputBuffers() {
        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
        OrcTrace.logDebug(TAG, "Input buffers: " + inputBuffers.length);
        return inputBuffers;
    }

    @Keep
    int dequeueInputBuffer() {
        assertOnEncoderThread();
        try {
            // With a zero timeout this returns -1 when no input buffer is free; an
            // IllegalStateException is mapped to -2, so callers can tell a dead codec from a busy
            // one.
            return mediaCodec.dequeueInputBuffer(0);
        } catch (IllegalStateException e) {
            return MEDIACODEC_DEQUEUE_RELEASED;
        }
    }

    @Keep
    boolean encodeBuffer(boolean isKeyframe, int index, int size, long timestampUs) {
        assertOnEncoderThread();
        try {
            // The sync-frame request is sent before this input is queued, asking the codec to emit
            // a keyframe soon.
            if (isKeyframe) {
                OrcTrace.logDebug(TAG, "Sync frame request");
                Bundle parameters = new Bundle();
                parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                mediaCodec.setParameters(parameters);
            }
            // Data must start at offset 0 of the input buffer and span size bytes, and no flags
            // are set.
            mediaCodec.queueInputBuffer(index, 0, size, timestampUs, 0);
            return true;
        } catch (IllegalStateException e) {
            OrcTrace.logError(TAG, "encodeBuffer failed" + e);
            return false;
        }
    }

    @Keep
    boolean setBitrates(int kbps) {
        assertOnEncoderThread();
        OrcTrace.logInfo(TAG, "setRates: " + kbps + " bps.");
        try {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, kbps);
            mediaCodec.setParameters(params);
            return true;
        } catch (IllegalStateException e) {
            OrcTrace.logError(TAG, "setRates failed" + e);
            return false;
        }
    }

    @Keep
    void deliverPendingOutputs(long nativeContext, int delay) {
        this.nativeContext = nativeContext;
        // Each call posts another run without removing earlier ones, so several deliveries can be
        // pending; delay is in milliseconds.
        deliveryHandler.postDelayed(deliverRunnable, delay);
    }

    @Keep
    void clearDeliverRunnable() {
        OrcTrace.logInfo(TAG, "clear pending deliver");
        // Removes every pending post of deliverRunnable, so no native delivery runs after this
        // unless deliverPendingOutputs is called again.
        deliveryHandler.removeCallbacks(deliverRunnable);
        nativeContext = 0;
    }

    static native void nativeDeliverPendingOutputs(long nativeContext);

    @Keep
    EncodedOutputBufferInfo dequeueOutputBuffer() {
        assertOnEncoderThread();
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int index = mediaCodec.dequeueOutputBuffer(info, DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US);
            if (index >= 0) {
                boolean isConfigFrame = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // A config buffer is copied out, released, and followed by another dequeue, so the
                // caller gets a media frame or a status instead of the config data.
                if (isConfigFrame) {
                    configData = ByteBuffer.allocateDirect(info.size);
                    outputBuffers[index].position(info.offset);
                    outputBuffers[index].limit(info.offset + info.size);
                    // put leaves configData positioned at its end; the keyframe path rewinds it
                    // before copying.
                    configData.put(outputBuffers[index]);
                    mediaCodec.releaseOutputBuffer(index, false);
                    index = mediaCodec.dequeueOutputBuffer(info, DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US);
                }
            }
            if (index >= 0) {
                // A duplicate is used so changing position and limit leaves the codec's cached
                // buffer view untouched.
                ByteBuffer buffer = outputBuffers[index].duplicate();
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);
                boolean isKeyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                if (isKeyFrame && videoCodecType == VIDEO_CODEC_H264) {
                    // Append SPS/PPS NAL before keyframe.
                    ByteBuffer frameBuffer = ByteBuffer.allocateDirect(configData.capacity() + info.size);
                    configData.rewind();
                    frameBuffer.put(configData);
                    frameBuffer.put(buffer);
                    // Reset to 0 so readers start at the config bytes; the limit stays at
                    // capacity, the combined length.
                    frameBuffer.position(0);
                    return new EncodedOutputBufferInfo(index, frameBuffer, true, info.presentationTimeUs);
                } else {
                    // slice yields a buffer whose position 0 is info.offset and whose limit is
                    // info.size.
                    return new EncodedOutputBufferInfo(index, buffer.slice(), isKeyFrame, info.presentationTimeUs);
                }
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = mediaCodec.getOutputBuffers();
                // Recurses after refreshing the array; a format change is likewise skipped by
                // dequeueing again.
                return dequeueOutputBuffer();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                return dequeueOutputBuffer();
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // null means no output is ready yet, unlike a failure, which returns an index of
                // -1.
                return null;
            } else {
                OrcTrace.logError(TAG, "dequeueOutputBuffer: " + index);
                return null;
            }
        } catch (Exception e) {
            OrcTrace.logError(TAG, "dequeueOutputBuffer failed" + e);
            // Index -1 with a null buffer signals a failed dequeue, which callers can distinguish
            // from the null returned when nothing is ready.
            return new EncodedOutputBufferInfo(-1, null, false, -1);
        }
    }

    @Keep
    boolean releaseOutputBuffer(int index) {
        assertOnEncoderThread();
        try {
            // Each non-negative index handed out by dequeueOutputBuffer needs one call here,
            // including keyframes whose data was copied, because the copy does not release the
            // codec buffer.
            mediaCodec.releaseOutputBuffer(index, false);
            return true;
        } catch (IllegalStateException e) {
            OrcTrace.logError(TAG, "releaseOutputBuffer failed" + e);
            return false;
        }
    }

    @Keep
    static class EncodedOutputBufferInfo {
        @Keep
        public final int index;
        @Keep
        public final ByteBuffer buffer;
        @Keep
        public final boolean isKeyFrame;
        @Keep
        public final long presentationTimestampUs;

        public EncodedOutputBufferInfo(int index, ByteBuffer buffer, boolean isKeyFrame, long presentationTimestampUs) {

            this.index = index;
            this.buffer = buffer;
            this.isKeyFrame = isKeyFrame;
            this.presentationTimestampUs = presentationTimestampUs;
        }
    }
}
