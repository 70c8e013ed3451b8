/*
 * Three render events: first frame shown, frame size or rotation change, and measured frame rate.
 */
package com.netease.nrtc.video2.render2;

/**
 * 渲染事件回调，由 SurfaceViewRender 通知其所属的发送或接收模块。
 */
public interface RenderListener {
    void onFirstFrameRendered();

    void onFrameResolutionChanged(int width, int height, int rotation);

    void onVideoFpsReported(int fps);
}
