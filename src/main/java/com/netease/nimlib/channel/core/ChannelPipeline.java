/*
 * Owns a channel's handler chain between a fixed head and a fixed tail, and drives connecting,
 * reading and writing through it on the channel's event loop. connect posts a task that opens the
 * socket and runs the initializer to add handlers. It then asks the outbound handler nearest the
 * tail, which is the head when no added handler is outbound, to connect. A pending connect is
 * finished later by completeConnect or by a scheduled timeout, whose fields NioSocketChannel also
 * clears on close.
 */
package com.netease.nimlib.channel.core;

import android.os.SystemClock;
import android.util.SparseArray;

import com.netease.nimlib.net.channel.handler.ChannelHandler;
import com.netease.nimlib.net.channel.handler.EventLoop;
import com.netease.nimlib.net.channel.handler.InboundHandler;
import com.netease.nimlib.net.channel.handler.OutboundHandler;
import com.netease.nimlib.socket.write.ChannelWriter;
import com.netease.nimlib.socket.util.ChannelUtils;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;

public final class ChannelPipeline {

    public Channel channel;

    public EventLoop eventLoop;

    public HeadContext head;

    public ChannelFuture connectFuture;

    public ScheduledTask connectTimeout;

    TailContext tail;

    public ChannelPipeline(Channel channel, EventLoop eventLoop) {
        this.channel = channel;
        this.eventLoop = eventLoop;
        head = new HeadContext(this);
        tail = new TailContext(this);
        head.next = tail;
        tail.prev = head;
    }

    /**
     * Each new handler is inserted just before the tail, so handlers keep the order they were
     * added in; handlerAdded is called before the node is linked.
     */
    public final void addLast(ChannelHandler handler) {
        HandlerContext context = new HandlerContext(this, handler);
        handler.handlerAdded(context);
        context.next = tail;
        context.prev = tail.prev;
        tail.prev.next = context;
        tail.prev = context;
    }

    public final void fireExceptionCaught(Throwable cause) {
        head.exceptionCaught(cause);
    }

    public final void fireRead() {
        ChannelHandlerContext c = head.findNextInbound();
        if (c != null) {
            ((InboundHandler) c.getHandler()).read();
        }
    }

    public final void completeConnect(Throwable cause) {
        // The field is cleared before completing, so a second call, such as a timeout firing after
        // the connect finished, finds nothing and does nothing.
        final ChannelFuture connect = connectFuture;
        connectFuture = null;
        if (connect != null) {
            if (cause != null) {
                connect.setFailure(cause);
            } else {
                connect.setSuccess();
            }
        }
    }

    /**
     * Adds OP_READ to the interest set only when it is missing. On any error, the exception is
     * posted to the head and the channel is closed through disconnect.
     */
    public final void enableRead() {
        try {
            final SelectionKey key = channel.getSelectionKey();
            // A cancelled key, for instance after close, makes the call a no-op rather than an
            // error.
            if (!key.isValid()) {
                return;
            }
            int ops = key.interestOps();
            if ((ops & SelectionKey.OP_READ) == 0) {
                key.interestOps(ops | SelectionKey.OP_READ);
            }
        } catch (final Exception e) {
            eventLoop.execute(new Runnable() {
                @Override
                public final void run() {
                    head.exceptionCaught(e);
                }
            });
            channel.disconnect();
        }
    }

    /**
     * Stores a new connect future and posts the connect to the event loop; the future completes
     * there.
     */
    public final ChannelFuture connect(final SparseArray<Object> options, final ChannelInitializer initializer, final String host, final int port, final long timeout) {
        // Only the latest connect is tracked in the field. The local copy is returned because the
        // field may be cleared or replaced before the caller sees it.
        connectFuture = new ChannelFuture(channel);
        final ChannelFuture future = connectFuture;
        ChannelUtils.execute(eventLoop, new Runnable() {

            /**
             * Opens and configures the socket, then runs the initializer. If either step throws, the
             * channel is closed and the connect future is failed; no connect is attempted.
             */
            @Override
            public final void run() {
                try {
                    channel.applyOptions(options);
                    initializer.initChannel(ChannelPipeline.this);
                } catch (Throwable cause) {
                    channel.disconnect();
                    connectFuture.setFailure(cause);
                    return;
                }
                InetSocketAddress remote = new InetSocketAddress(host, port);
                doConnect(ChannelPipeline.this, remote, connectFuture, timeout);
            }
        });
        return future;
    }

    private static void doConnect(final ChannelPipeline pipeline, SocketAddress remote, ChannelFuture connect, long timeout) {
        ChannelHandlerContext outbound = pipeline.tail.findPrevOutbound();
        if (outbound != null) {
            try {
                // A non-blocking connect that returns true has connected at once, so reading is
                // enabled and the future succeeds immediately. False means the handshake is still
                // pending.
                if (((OutboundHandler) outbound.getHandler()).connect(remote)) {
                    pipeline.enableRead();
                    connect.setSuccess();
                    return;
                }
                // The pending future is stored again so completeConnect can find it when the
                // connect finishes or times out.
                pipeline.connectFuture = connect;
                if (pipeline.connectTimeout != null) {
                    // An earlier timeout is only flagged, not removed from the loop; when it runs
                    // it sees the flag and does nothing.
                    pipeline.connectTimeout.cancelled = true;
                }
                // The deadline is an absolute time on the elapsedRealtime clock; for example, a
                // timeout of 5000 at clock 120000 fires at 125000.
                pipeline.connectTimeout = new ScheduledTask(SystemClock.elapsedRealtime() + timeout) {

                    @Override
                    public final void run() {
                        if (!this.cancelled) {
                            pipeline.completeConnect(new ConnectException("connect timeout"));
                        }
                    }
                };
                pipeline.eventLoop.schedule(pipeline.connectTimeout);
            } catch (Exception e) {
                connect.setFailure(e);
            }
        }
    }

    final class CloseTask implements Runnable {

        @Override
        public final void run() {
            // Closes through the outbound handler nearest the tail, using a fresh future that is
            // not returned to anyone.
            tail.getOutboundHandler().close(new ChannelFuture(channel));
        }
    }

    final class WriteTask implements Runnable {

        private ChannelHandlerContext context;
        private Object message;
        private ChannelFuture future;

        public WriteTask(ChannelHandlerContext context, Object message, ChannelFuture future) {
            this.context = context;
            this.message = message;
            this.future = future;
        }

        @Override
        public final void run() {
            try {
                ChannelHandlerContext context = this.context;
                Object message = this.message;
                ChannelFuture future = this.future;

                ChannelWriter socket = channel.getSocket();
                // A write on an unconnected socket fails at once with the channel's connection
                // error, and no handler sees it.
                if (!socket.isConnected()) {
                    future.setFailure(ChannelUtils.getConnectionError(channel));
                    return;
                }

                // The search starts from the given context, which is the tail for channel writes,
                // so the write goes to the outbound handler closest to it.
                OutboundHandler outbound = context.getOutboundHandler();
                if (outbound != null) {
                    outbound.write(message, future);
                }
            } finally {
                // References are dropped after running so the task does not keep the message and
                // future alive.
                context = null;
                message = null;
                future = null;
            }
        }
    }
}
