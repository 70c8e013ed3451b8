package com.netease.nrtc.video2.capture;

/**
 * 视频捕捉设备接口。
 */
public interface FrameRenderer extends SurfaceHandler {
    void switchCamera(StateListener listener);

    /**
     * Reports the result of switchCamera. ErrorListener carries the camera's opening, start, stop,
     * warnings and errors.
     */
    interface StateListener {
        void onCameraSwitchDone(boolean isFront);

        void onCameraSwitchError(String err);
    }

    interface ErrorListener {
        void onCameraOpening(int cameraId);

        void onStart();

        void onStop();

        void onWarning(String warn);

        void onError(String err);
    }
}
