/*
 * Defines a data tunnel's lifecycle: start joins a channel, send carries bytes, stop leaves, and
 * release frees what start set up.
 */
package com.netease.nimlib.rts.internal;

/**
 * A data tunnel: joins the channel of the given parameters and carries bytes to its other users.
 */
public interface RtsEngine {
    /**
     * False when the tunnel could not be set up; the outcome of joining comes as onAuthResult.
     */
    boolean start(TunParams params);

    /**
     * Sends to the user uid, or to every other user for 0; false when not sent.
     */
    boolean send(byte[] data, int length, long uid);

    void stop();

    void release();
}
