/*
 * Gives the pipeline its fixed tail context. It is built with both direction flags false and
 * returns no handler.
 */
package com.netease.nimlib.channel.core;

import com.netease.nimlib.net.channel.handler.ChannelHandler;

/**
 * Fixed last node. It has no handler and takes part in neither direction; outbound operations
 * start from it and walk back towards the head.
 */
final class TailContext extends ChannelHandlerContext {

    TailContext(ChannelPipeline pipeline) {
        super(pipeline, false, false);
    }

    @Override
    public final ChannelHandler getHandler() {
        return null;
    }
}
