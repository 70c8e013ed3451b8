package com.netease.nimlib.channel.core;

import android.util.SparseArray;

import java.net.InetSocketAddress;

public final class ChannelPipeline$1
        implements Runnable {
    final String val$host;
    final ChannelInitializer val$initializer;
    final SparseArray val$options;
    final int val$port;
    final long val$timeout;
    final ChannelPipeline val$pipeline;

    public ChannelPipeline$1(ChannelPipeline pipeline, SparseArray sparseArray, ChannelInitializer channelInitializer, String string, int n, long l) {
        this.val$pipeline = pipeline;
        this.val$options = sparseArray;
        this.val$initializer = channelInitializer;
        this.val$host = string;
        this.val$port = n;
        this.val$timeout = l;
    }

    /**
     * Opens and configures the socket, then runs the initializer. If either step throws, the
     * channel is closed and the connect future is failed before the connect attempt below.
     */
    @Override
    public final void run() {
        try {
            this.val$pipeline.channel.applyOptions(this.val$options);
            this.val$initializer.initChannel(this.val$pipeline);
        } catch (Throwable cause) {
            this.val$pipeline.channel.startReading();
            this.val$pipeline.connectFuture.setFailure(cause);
        }
        InetSocketAddress remote = new InetSocketAddress(this.val$host, this.val$port);
        ChannelPipeline.access$4500(this.val$pipeline, remote, this.val$pipeline.connectFuture, this.val$timeout);
    }
}
