package com.netease.nrtc.video2.capture;

/**
 * 视频捕捉设备接口。
 */
public interface FrameRenderer extends SurfaceHandler {
    void setStateListener(StateListener listener);

    /**
     * Reports start and stop transitions and text errors. ErrorListener also carries numeric codes
     * and warnings.
     */
    interface StateListener {
        void onStateChanged(boolean started);

        void onStateError(String err);
    }

    interface ErrorListener {
        void onCode(int code);

        void onStart();

        void onStop();

        void onWarning(String warn);

        void onError(String err);
    }
}
