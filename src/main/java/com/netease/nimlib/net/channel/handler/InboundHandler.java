/*
 * Inbound handlers pass data from the socket toward the application, one handler to the next, and
 * hear when the channel goes inactive.
 */
package com.netease.nimlib.net.channel.handler;

/**
 * Takes part in inbound traffic. The first inbound handler reads the socket itself when it is
 * readable, and hands what it decodes to the next one through messageReceived.
 */
public interface InboundHandler extends ChannelHandler {

    void read();

    void messageReceived(Object msg);

    void channelInactive();
}
