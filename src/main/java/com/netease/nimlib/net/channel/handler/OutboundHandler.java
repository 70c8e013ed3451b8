/*
 * Outbound handlers carry connect, write and close from the application toward the socket; write
 * and close report through their future.
 */
package com.netease.nimlib.net.channel.handler;

import com.netease.nimlib.channel.core.ChannelFuture;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * Takes part in outbound traffic. Each operation is passed on towards the head, which drives the
 * socket.
 */
public interface OutboundHandler extends ChannelHandler {

    boolean connect(SocketAddress remote) throws IOException;

    void write(Object msg, ChannelFuture future);

    void close(ChannelFuture future);
}
