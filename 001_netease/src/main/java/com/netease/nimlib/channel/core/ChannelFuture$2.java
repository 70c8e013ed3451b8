package com.netease.nimlib.channel.core;

/**
 * Runnable that reports one future's completion to a single listener.
 */
public final class ChannelFuture$2
implements Runnable {
    final ChannelFutureListener val$listener;
    final ChannelFuture val$future;

    public ChannelFuture$2(ChannelFuture channelFuture, ChannelFutureListener channelFutureListener) {
        this.val$future = channelFuture;
        this.val$listener = channelFutureListener;
    }

    @Override
    public final void run() {
        this.val$listener.operationComplete(this.val$future);
    }
}
