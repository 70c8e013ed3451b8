/*
 * Serves as the first node of every pipeline and as its last outbound handler. It turns connect,
 * write and close requests into operations on the channel's writer and socket.
 */
package com.netease.nimlib.channel.core;

import com.netease.nimlib.net.channel.handler.ChannelHandler;
import com.netease.nimlib.net.channel.handler.OutboundHandler;
import com.netease.nimlib.socket.write.ChannelWriter;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

public final class HeadContext extends ChannelHandlerContext implements OutboundHandler {

    HeadContext(ChannelPipeline pipeline) {
        // The node is outbound only, so inbound searches skip it and outbound searches end at it.
        super(pipeline, false, true);
    }

    @Override
    public final void handlerAdded(ChannelHandlerContext context) {

    }

    @Override
    public final ChannelHandler getHandler() {
        return this;
    }

    @Override
    public final boolean connect(SocketAddress remote) throws IOException {
        return getSocket().connect(remote);
    }

    @Override
    public final void close(ChannelFuture callback) {
        pipeline.channel.close();
        // Close errors are caught inside the channel and recorded on its own close future, so this
        // callback is marked successful once close returns.
        callback.setSuccess();
    }

    @Override
    public final void write(Object packet, ChannelFuture callback) {
        // Only ByteBuffer messages are accepted here, so any encoding must be done by outbound
        // handlers nearer the tail.
        if (!(packet instanceof ByteBuffer)) {
            callback.setFailure(new UnsupportedOperationException("Only ByteBuffer is supported"));
            return;
        }
        ChannelWriter socket = getSocket();
        // Queue the buffer, then let the writer drain the queue
        socket.pendingWrites.add(new ChannelWriter.PendingWrite((ByteBuffer) packet, callback));
        socket.flush();
    }

    private ChannelWriter getSocket() {
        return pipeline.channel.getSocket();
    }

    @Override
    public final void exceptionCaught(Throwable cause) {
        if (next != null && next.getHandler() != null) {
            next.getHandler().exceptionCaught(cause);
        }
    }
}
