/*
 * Implements a channel over a non-blocking NIO socket registered with the event loop's selector.
 * The constructor builds the pipeline first, then the writer and a close future, because futures
 * read the loop from the pipeline. applyOptions opens, configures and registers the socket. Writes
 * and disconnects are posted to the loop and travel through the pipeline to the head, which calls
 * close here. close fails pending writes, cancels the key and, when the socket goes from connected
 * to closed, signals channelInactive.
 */
package com.netease.nimlib.channel.core;

import android.util.SparseArray;

import com.netease.nimlib.net.channel.handler.EventLoop;
import com.netease.nimlib.net.channel.handler.InboundHandler;
import com.netease.nimlib.socket.write.ChannelWriter;
import com.netease.nimlib.socket.util.ChannelUtils;

import java.net.SocketOptions;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;

public final class NioSocketChannel implements Channel {

    private ChannelFuture closeFuture;

    public volatile SelectionKey selectionKey;

    public ChannelPipeline pipeline;

    public ChannelWriter socket;

    public NioSocketChannel(EventLoop eventLoop) {
        pipeline = new ChannelPipeline(this, eventLoop);
        socket = new ChannelWriter(this);
        closeFuture = new ChannelFuture(this);
    }

    @Override
    public final ChannelPipeline getPipeline() {
        return pipeline;
    }

    @Override
    public final ChannelWriter getSocket() {
        return socket;
    }

    @Override
    public final EventLoop getEventLoop() {
        return pipeline.eventLoop;
    }

    @Override
    public final boolean isOpen() {
        // Returns false before applyOptions has opened the socket.
        return socket.channel != null && socket.channel.isOpen();
    }

    @Override
    public final void applyOptions(SparseArray<Object> options) {
        try {
            socket.channel = SelectorProvider.provider().openSocketChannel();
            socket.channel.configureBlocking(false);
            // Only the listed option keys are applied and any other key is ignored; each value
            // must be the matching Integer or Boolean, or the cast throws.
            for (int i = 0; i < options.size(); i++) {
                int key = options.keyAt(i);
                Object value = options.valueAt(i);
                if (key == SocketOptions.SO_RCVBUF) {
                    socket.channel.socket().setReceiveBufferSize((Integer) value);
                } else if (key == SocketOptions.SO_SNDBUF) {
                    socket.channel.socket().setSendBufferSize((Integer) value);
                } else if (key == SocketOptions.TCP_NODELAY) {
                    socket.channel.socket().setTcpNoDelay((Boolean) value);
                } else if (key == SocketOptions.SO_KEEPALIVE) {
                    socket.channel.socket().setKeepAlive((Boolean) value);
                } else if (key == SocketOptions.SO_REUSEADDR) {
                    socket.channel.socket().setReuseAddress((Boolean) value);
                } else if (key == SocketOptions.SO_LINGER) {
                    int linger = (Integer) value;
                    // A positive linger enables SO_LINGER for that many seconds, and zero or a
                    // negative value disables it; for example, 0 yields setSoLinger(false, 0).
                    socket.channel.socket().setSoLinger(linger > 0, linger);
                } else if (key == SocketOptions.IP_TOS) {
                    socket.channel.socket().setTrafficClass((Integer) value);
                }
            }
            boolean retried = false;
            while (true) {
                try {
                    /* Register the channel using a 0 interested set. */
                    Selector sel = pipeline.eventLoop.selector;
                    // Registration uses an empty interest set, and enableRead adds OP_READ once
                    // the socket is connected. The channel itself is attached to the key.
                    socket.selectionKey = socket.channel.register(sel, 0, NioSocketChannel.this);
                    selectionKey = socket.selectionKey;
                    return;
                } catch (CancelledKeyException e) {
                    // A CancelledKeyException triggers one selector rebuild and a second attempt;
                    // a second failure propagates.
                    if (!retried) {
                        pipeline.eventLoop.rebuildSelector();
                        retried = true;
                    } else {
                        throw e;
                    }
                }
            }
        } catch (Throwable t) {
            // Checked exceptions such as IOException leave this method unwrapped, and the connect
            // task catches them to fail the future.
            throw rethrow(t);
        }
    }

    @Override
    public final void disconnect() {
        // On the loop thread the close runs now; from any other thread it is posted as a
        // CloseTask.
        if (pipeline.eventLoop.inEventLoop()) {
            pipeline.tail.getOutboundHandler().close(new ChannelFuture(pipeline.channel));
            return;
        }
        ChannelUtils.execute(pipeline.eventLoop, pipeline.new CloseTask());
    }

    @Override
    public final ChannelFuture write(Object packet) {
        ChannelFuture callback = new ChannelFuture(pipeline.channel);
        Runnable task = pipeline.new WriteTask(pipeline.tail, packet, callback);
        ChannelUtils.execute(pipeline.eventLoop, task);
        return callback;
    }

    @Override
    public final SelectionKey getSelectionKey() {
        return selectionKey;
    }

    @Override
    public final void close() {
        // While the writer is busy the close is deferred: a disconnect task is posted, and the
        // whole close path runs again later.
        if (socket.writing) {
            pipeline.eventLoop.execute(new Runnable() {
                @Override
                public final void run() {
                    disconnect();
                }
            });
            return;
        }
        // A close that already succeeded or failed is not repeated.
        if (closeFuture.isDone()) {
            return;
        }
        boolean connected = socket.isConnected();
        try {
            socket.channel.close();
            for (ChannelWriter.PendingWrite request : socket.pendingWrites) {
                // Each queued write is failed with the connection error before the queue is
                // cleared, so no callback is left waiting.
                request.callback.setFailure(ChannelUtils.getConnectionError(socket.connection));
            }
            socket.pendingWrites.clear();
            closeFuture.setSuccess();
        } catch (Throwable cause) {
            closeFuture.setFailure(cause);
        } finally {
            // channelInactive is sent only when this call moved the socket from connected to not
            // connected, and the same task cancels the connect timeout.
            if (connected && !socket.isConnected()) {
                ChannelUtils.execute(pipeline.eventLoop, new Runnable() {
                    @Override
                    public void run() {
                        ChannelHandlerContext c = pipeline.head.findNextInbound();
                        if (c != null) {
                            ((InboundHandler) c.getHandler()).channelInactive();
                        }
                        if (pipeline.connectTimeout != null) {
                            pipeline.connectTimeout.cancelled = true;
                            pipeline.connectTimeout = null;
                        }
                    }
                });
            }
            if (selectionKey != null) {
                selectionKey.cancel();
            }
        }
    }

    // Throws the given throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
