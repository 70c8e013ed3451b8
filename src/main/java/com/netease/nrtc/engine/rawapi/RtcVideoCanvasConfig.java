/*
 * Pairs a render canvas with a user id, a mirroring flag and a scaling type for
 * IRtcEngine.setupVideoCanvas.
 */
package com.netease.nrtc.engine.rawapi;

public class RtcVideoCanvasConfig {

    public RtcVideoCanvas canvas;
    public long uid;
    public int scalingType;
    public boolean mirror;

    public RtcVideoCanvasConfig(RtcVideoCanvas canvas, long uid, boolean mirror,int scalingType) {
        this.canvas = canvas;
        this.uid = uid;
        this.mirror = mirror;
        this.scalingType = scalingType;
    }

    /**
     * Short form with mirroring off and scalingType 2.
     */
    public RtcVideoCanvasConfig(RtcVideoCanvas canvas, long uid) {
        this(canvas, uid, false, 2);
    }
}
