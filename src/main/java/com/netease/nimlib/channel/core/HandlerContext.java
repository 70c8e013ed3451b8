/*
 * Wraps an ordinary handler as a pipeline node, deriving its inbound and outbound flags from the
 * handler interfaces it implements; a handler implementing both is visited in both directions.
 */
package com.netease.nimlib.channel.core;

import com.netease.nimlib.net.channel.handler.ChannelHandler;
import com.netease.nimlib.net.channel.handler.InboundHandler;
import com.netease.nimlib.net.channel.handler.OutboundHandler;

public final class HandlerContext extends ChannelHandlerContext {

    private ChannelHandler handler;

    public HandlerContext(ChannelPipeline pipeline, ChannelHandler handler) {
        super(pipeline, handler instanceof InboundHandler, handler instanceof OutboundHandler);
        this.handler = handler;
    }

    @Override
    public final ChannelHandler getHandler() {
        return handler;
    }
}
