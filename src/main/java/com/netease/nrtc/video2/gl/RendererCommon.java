/*
 * Scaling-type values passed as plain ints; SurfaceViewRender stores whatever int it is given,
 * unchecked.
 */
package com.netease.nrtc.video2.gl;

/**
 * 渲染公共定义
 */
public final class RendererCommon {

    /**
     * How a frame is fitted into the view: FIT shows the whole frame, FILL crops it to cover the
     * view, BALANCED sits between the two.
     */
    public interface ScalingType {
        int SCALE_ASPECT_FIT = 0;
        int SCALE_ASPECT_FILL = 1;
        int SCALE_ASPECT_BALANCED = 2;
    }
}
