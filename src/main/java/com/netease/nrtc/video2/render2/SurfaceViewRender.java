/*
 * A SurfaceView that records which user id owns it, the shared EGL context and listener it was
 * given, and its mirror and scaling settings. Every accessor is synchronized on the view, so a
 * claim and a release from different threads are seen in order. The expected sequence is
 * tryAttachId, then init, then release, which frees the render for the next user.
 */
package com.netease.nrtc.video2.render2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.netease.nrtc.video2.gl.EglBase;

/**
 * The view a user's video is shown in. A render belongs to one user id at a time: tryAttachId
 * claims it and release frees it for another user. Drawing is done by the renderer stand-in (see
 * VideoRenderer), so mirror and scaling type are only kept here.
 */
public class SurfaceViewRender extends SurfaceView {
    /**
     * attachedId is only meaningful while attached is true; release sets it back to 0.
     */
    private boolean attached = false;
    private long attachedId;
    private EglBase.Context eglContext;
    private RenderListener listener;
    private boolean mirror;
    private int scalingType;

    public SurfaceViewRender(Context context) {
        super(context);
    }

    public SurfaceViewRender(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SurfaceViewRender(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SurfaceViewRender(Context context, AttributeSet attrs, int defStyle, int defStyle2) {
        super(context, attrs, defStyle, defStyle2);
    }

    public synchronized boolean attached() {
        return attached;
    }

    public synchronized long attachedId() {
        return attachedId;
    }

    /**
     * False when the render already belongs to a user.
     */
    public synchronized boolean tryAttachId(long id) {
        if (attached) {
            return false;
        }
        attached = true;
        attachedId = id;
        return true;
    }

    /**
     * Overwrites any earlier context and listener, and does not check that the render is attached.
     */
    public synchronized void init(EglBase.Context eglContext, RenderListener listener) {
        this.eglContext = eglContext;
        this.listener = listener;
    }

    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public synchronized void setScalingType(int scalingType) {
        this.scalingType = scalingType;
    }

    /**
     * Does not reset mirror or scaling type, so the next user keeps them unless they are set
     * again.
     */
    public synchronized void release() {
        attached = false;
        attachedId = 0;
        eglContext = null;
        listener = null;
    }
}
