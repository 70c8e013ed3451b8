package com.netease.nimlib.channel.core;

final class ChannelPipeline$2
        implements Runnable {
    final ChannelPipeline val$pipeline;

    ChannelPipeline$2(ChannelPipeline pipeline) {
        this.val$pipeline = pipeline;
    }

    /**
     * Closes the channel through the outbound handler nearest the tail, using a fresh future.
     */
    @Override
    public final void run() {
        this.val$pipeline.tail.getOutboundHandler().close(new ChannelFuture(this.val$pipeline.channel));
    }
}
