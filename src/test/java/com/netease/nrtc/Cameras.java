/*
 * Replaces Robolectric's camera shadow so that each Camera.open records the id it opened, which
 * lets tests push synthetic preview frames into the cameras the engine has opened. add must
 * register the cameras before the engine opens one, and capture then walks the recorded map to
 * deliver frames.
 */
package com.netease.nrtc;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Robolectric's camera, keeping the id of each camera opened so that a test can capture frames with it. */
@Implements(Camera.class)
public class Cameras extends ShadowCamera {
    /**
     * Entries are never removed, so closed cameras stay listed; capture skips them by checking
     * isPreviewing.
     */
    private static final Map<Camera, Integer> opened = new ConcurrentHashMap<>();

    @Implementation
    protected static Camera open(int id) {
        Camera camera = ShadowCamera.open(id);
        opened.put(camera, id);
        return camera;
    }

    /** A back camera (id 0) and a front one (id 1). */
    public static void add() {
        // The facing constants double as camera ids, so back is id 0 and front is id 1.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /**
     * Each camera opened with this id and previewing captures a frame of one grey level, as NV21 at its preview size;
     * returns the frame's size.
     */
    public static int capture(int id, int grey) {
        int length = 0;
        for (Map.Entry<Camera, Integer> opened : Cameras.opened.entrySet()) {
            Camera camera = opened.getKey();
            if (opened.getValue() == id && shadowOf(camera).isPreviewing()) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                // NV21 is a full luma plane plus half as many chroma bytes; at 640x480 that is
                // 307200 + 153600 = 460800 bytes.
                byte[] frame = new byte[size.width * size.height * 3 / 2];
                // Chroma 128 is neutral, so the frame is a flat grey whose level is set by the
                // luma fill on the next line.
                Arrays.fill(frame, (byte) 128);
                Arrays.fill(frame, 0, size.width * size.height, (byte) grey);
                shadowOf(camera).invokePreviewCallback(frame);
                length = frame.length;
            }
        }
        // Returns the length of the last frame delivered, or 0 if no camera opened with this id
        // was previewing.
        return length;
    }
}
