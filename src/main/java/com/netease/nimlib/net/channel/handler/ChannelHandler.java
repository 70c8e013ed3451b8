/*
 * The base contract of pipeline handlers: each gets its context on addition and hears of failures.
 */
package com.netease.nimlib.net.channel.handler;

import com.netease.nimlib.channel.core.ChannelHandlerContext;

/**
 * A handler in a channel pipeline. It is told its context when added, and keeps it to reach the
 * channel and its neighbours.
 */
public interface ChannelHandler {

    void handlerAdded(ChannelHandlerContext context);

    void exceptionCaught(Throwable cause);
}
