/*
 * Gives each instance one context handle linked to the handle it shares with: create() makes a
 * root, and create(shared) makes a handle chained to it. release drops the instance's handle, so
 * callers must take the handle with getEglBaseContext before that.
 */
package com.netease.nrtc.video2.gl;

/**
 * Stand-in for the EGL layer: the GL drawing of the native media library is not in this repo,
 * so no EGL display or surface is made. It only keeps the sharing relation between contexts that
 * the video engine hands to the sender, the receivers and the renders.
 */
public final class EglBase {

    /**
     * A context handle. shared is the context it was created to share with, or null.
     */
    public static final class Context {
        public final Context shared;

        /**
         * Package-private, so handles come only from EglBase.
         */
        Context(Context shared) {
            this.shared = shared;
        }
    }

    /**
     * Not final because release clears it.
     */
    private Context context;

    private EglBase(Context shared) {
        context = new Context(shared);
    }

    public static EglBase create() {
        return new EglBase(null);
    }

    public static EglBase create(Context shared) {
        return new EglBase(shared);
    }

    /**
     * Null after release.
     */
    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
