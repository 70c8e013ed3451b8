/*
 * Helpers for socket channels: one reports why a channel cannot be used, and one hands work to an
 * event loop without throwing when the loop refuses it.
 */
package com.netease.nimlib.socket.util;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.channel.core.Channel;
import com.netease.nimlib.net.channel.handler.EventLoop;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.util.concurrent.RejectedExecutionException;

public final class ChannelUtils {

    /**
     * Single shared exception instances are returned for every call, so their stack traces point
     * to class loading, not to the failing caller.
     */
    static final NotYetConnectedException notConnectedError = new NotYetConnectedException();
    static final ClosedChannelException closedChannelError = new ClosedChannelException();

    /**
     * Returns null when the socket is connected; otherwise returns the not-yet-connected error if
     * the channel is still open, or the closed-channel error if it is not.
     */
    public static Exception getConnectionError(Channel channel) {
        Exception error = null;
        if (!channel.getSocket().isConnected()) {
            if (channel.isOpen()) {
                error = notConnectedError;
            } else {
                error = closedChannelError;
            }
        }
        return error;
    }

    /**
     * A task rejected by a terminated loop is dropped after a warning, and the caller gets no
     * signal that it never ran.
     */
    public static void execute(EventLoop eventLoop, Runnable task) {
        try {
            eventLoop.execute(task);
        } catch (RejectedExecutionException e) {
            Logger.w("socket", "execute task in terminated event loog");
        }
    }
}
