package com.netease.nrtc.video2.capture.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.FitSize;
import com.netease.nrtc.video2.capture.FrameRenderer;
import com.netease.nrtc.video2.capture.FrameSink;
import com.netease.nrtc.video2.capture.SizeMatcher;
import com.netease.nrtc.video2.capture.VideoFormat;
import com.netease.nrtc.video2.gl.SurfaceTextureHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera1 capturer. configure opens the camera named in the constructor and starts the preview;
 * each preview frame goes to the FrameSink with the elapsedRealtime of its arrival in ms, the
 * sensor orientation as rotation, and mirror set for a front camera. switchCamera switches to
 * the next camera and reports the result to that listener.
 */
@SuppressWarnings("deprecation")
public final class CameraCapturer implements FrameRenderer, Camera.PreviewCallback {
    private static final String TAG = "CameraCapturer_J";

    private final ErrorListener errorListener;
    private int cameraId;
    private Camera camera;
    private final Camera.CameraInfo info = new Camera.CameraInfo();
    private SurfaceTextureHelper textureHelper;
    private SurfaceView previewView;
    private FrameSink sink;
    private VideoFormat format;
    private int width;
    private int height;
    private int fps;

    /**
     * Throws IllegalArgumentException when no camera has this name.
     */
    public CameraCapturer(String device, ErrorListener errorListener) {
        this.cameraId = CameraManager.getCameraId(device);
        if (cameraId < 0) {
            throw new IllegalArgumentException("no camera " + device);
        }
        this.errorListener = errorListener;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper helper, Context context, FrameSink frames, SurfaceView surface) {
        this.textureHelper = helper;
        this.sink = frames;
        this.previewView = surface;
    }

    /**
     * Throws RuntimeException when the camera cannot be opened.
     */
    @Override
    public synchronized void configure(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        openCamera();
        if (sink != null) {
            sink.onCapturerStarted(true);
        }
        errorListener.onStart();
    }

    @Override
    public synchronized void reconfigure(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        if (camera != null) {
            camera.stopPreview();
            startPreview();
        }
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        closeCamera(true);
    }

    @Override
    public synchronized void dispose() {
        closeCamera(true);
        sink = null;
        textureHelper = null;
        previewView = null;
    }

    /**
     * Switches to the next camera id. With one camera only, or when the next one fails to open,
     * the listener gets onCameraSwitchError.
     */
    @Override
    public synchronized void switchCamera(StateListener listener) {
        if (camera == null || Camera.getNumberOfCameras() < 2) {
            listener.onCameraSwitchError("no camera to switch to");
            return;
        }
        closeCamera(false);
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        try {
            openCamera();
        } catch (RuntimeException e) {
            listener.onCameraSwitchError(e.getMessage());
            return;
        }
        listener.onCameraSwitchDone(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera source) {
        FrameSink frames;
        VideoFormat current;
        synchronized (this) {
            if (source != camera || sink == null) {
                return;
            }
            frames = sink;
            current = format;
        }
        frames.onFrame(ByteBuffer.wrap(data), data.length, current, info.orientation,
                info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT, SystemClock.elapsedRealtime());
        source.addCallbackBuffer(data);
    }

    private void openCamera() {
        errorListener.onCameraOpening(cameraId);
        camera = Camera.open(cameraId);
        Camera.getCameraInfo(cameraId, info);
        camera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(int error, Camera source) {
                errorListener.onError("camera error " + error);
            }
        });
        try {
            if (previewView != null) {
                camera.setPreviewDisplay(previewView.getHolder());
            } else {
                camera.setPreviewTexture(textureHelper.getSurfaceTexture());
            }
        } catch (IOException e) {
            closeCamera(false);
            throw new RuntimeException(e);
        }
        startPreview();
    }

    /**
     * Takes the supported preview size closest to the request and the supported fps range whose
     * maximum is closest to it.
     */
    private void startPreview() {
        Camera.Parameters params = camera.getParameters();
        List sizes = new ArrayList();
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            sizes.add(new FitSize(size.width, size.height));
        }
        FitSize size = SizeMatcher.findClosestSize(sizes, width, height);
        int[] range = null;
        for (int[] candidate : params.getSupportedPreviewFpsRange()) {
            if (range == null || Math.abs(candidate[1] - fps * 1000) < Math.abs(range[1] - fps * 1000)) {
                range = candidate;
            }
        }
        format = new VideoFormat(size.width, size.height, new VideoFormat.FrameRate(range[0] / 1000, range[1] / 1000));
        params.setPreviewSize(size.width, size.height);
        params.setPreviewFpsRange(range[0], range[1]);
        params.setPreviewFormat(format.imageFormat);
        camera.setParameters(params);
        int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(format.imageFormat) / 8;
        for (int i = 0; i < 2; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }
        camera.setPreviewCallbackWithBuffer(this);
        camera.startPreview();
        OrcTrace.logInfo(TAG, "camera " + cameraId + " preview " + format);
    }

    private void closeCamera(boolean notify) {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        if (notify) {
            if (sink != null) {
                sink.onCapturerStopped();
            }
            errorListener.onStop();
        }
    }
}
