package com.netease.nrtc.video2.capture.camera;

import android.hardware.Camera;

/**
 * Camera1 device lookup. A facing is 0 for the back camera and 1 for the front one, as in
 * Camera.CameraInfo; a device name is what getCameraInfo returns and CameraCapturer opens.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {

    /**
     * False for an id that is not a camera.
     */
    public static boolean isFrontCamera(int cameraId) {
        Camera.CameraInfo info = getInfo(cameraId);
        return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Name of the first camera with this facing, or null when there is none.
     */
    public static String getCameraInfo(int facing) {
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.CameraInfo info = getInfo(id);
            if (info != null && info.facing == facing) {
                return nameOf(id, info);
            }
        }
        return null;
    }

    /**
     * The id of the camera with this name, or -1.
     */
    static int getCameraId(String name) {
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.CameraInfo info = getInfo(id);
            if (info != null && nameOf(id, info).equals(name)) {
                return id;
            }
        }
        return -1;
    }

    private static String nameOf(int id, Camera.CameraInfo info) {
        return "Camera " + id + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? " front" : " back");
    }

    private static Camera.CameraInfo getInfo(int cameraId) {
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            return null;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
        } catch (RuntimeException e) {
            return null;
        }
        return info;
    }
}
