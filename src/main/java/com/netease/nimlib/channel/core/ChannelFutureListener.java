/*
 * A single-method callback that receives the future that completed.
 */
package com.netease.nimlib.channel.core;

/**
 * Told on the event loop when a future completes.
 */
public interface ChannelFutureListener {

    void operationComplete(ChannelFuture future);
}
