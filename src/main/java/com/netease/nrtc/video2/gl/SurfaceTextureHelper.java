/*
 * Owns one SurfaceTexture created on texture name 0 and releases it on the first dispose.
 */
package com.netease.nrtc.video2.gl;

import android.graphics.SurfaceTexture;

/**
 * Holds the SurfaceTexture that the camera previews into when no preview view is set. The texture
 * is not bound to a GL context (see EglBase), so frames reach the sender only through the preview
 * callback; the name and the shared context are not used.
 */
public final class SurfaceTextureHelper {
    /**
     * Created with the object, so every create call makes a fresh texture.
     */
    private SurfaceTexture surfaceTexture = new SurfaceTexture(0);

    public static SurfaceTextureHelper create(String name, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void dispose() {
        // The null check makes a second dispose do nothing, and getSurfaceTexture returns null
        // afterwards.
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }
}
