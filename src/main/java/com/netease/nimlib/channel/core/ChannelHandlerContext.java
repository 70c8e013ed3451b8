/*
 * Forms one node of the pipeline's doubly linked handler list, flagged as inbound, outbound or
 * both. Inbound lookups walk forward through next and outbound lookups walk backward through prev,
 * skipping nodes without the matching flag, so each event reaches the nearest handler that can
 * take it.
 */
package com.netease.nimlib.channel.core;

import com.netease.nimlib.net.channel.handler.ChannelHandler;
import com.netease.nimlib.net.channel.handler.InboundHandler;
import com.netease.nimlib.net.channel.handler.OutboundHandler;

public abstract class ChannelHandlerContext {

    public volatile ChannelHandlerContext next;
    protected ChannelPipeline pipeline;
    private boolean inbound;
    private boolean outbound;
    volatile ChannelHandlerContext prev;

    public ChannelHandlerContext(ChannelPipeline pipeline, boolean inbound, boolean outbound) {
        this.pipeline = pipeline;
        this.inbound = inbound;
        this.outbound = outbound;
    }

    public abstract ChannelHandler getHandler();

    /**
     * The search starts at the following node, not this one, and returns null when no inbound node
     * follows, for example from the tail.
     */
    public final ChannelHandlerContext findNextInbound() {
        for (ChannelHandlerContext c = next; c != null; c = c.next) {
            if (c.inbound) {
                return c;
            }
        }
        return null;
    }

    public final ChannelHandlerContext findPrevOutbound() {
        for (ChannelHandlerContext c = prev; c != null; c = c.prev) {
            if (c.outbound) {
                return c;
            }
        }
        return null;
    }

    public final InboundHandler getInboundHandler() {
        ChannelHandlerContext c = findNextInbound();
        if (c == null) {
            return null;
        }
        // The cast relies on the inbound flag, which HandlerContext sets from an instanceof check
        // on the handler.
        return (InboundHandler) c.getHandler();
    }

    public final OutboundHandler getOutboundHandler() {
        ChannelHandlerContext c = findPrevOutbound();
        if (c == null) {
            return null;
        }
        return (OutboundHandler) c.getHandler();
    }

    public final Channel getChannel() {
        return pipeline.channel;
    }

}
