/*
 * Sits in the outbound path and turns messages into framed ByteBuffers before handing them to the
 * next outbound handler; connect and close pass through untouched.
 */
package com.netease.nimlib.core.net;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.channel.core.ChannelFuture;
import com.netease.nimlib.channel.core.ChannelHandlerContext;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.net.channel.handler.OutboundHandler;
import com.netease.nimlib.support.parcel.ChunkedPacket;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Turns each outgoing packet into one frame (format on ProtoWriter): a request of the core side,
 * or a packet of the UI side that arrived whole as a ChunkedPacket, keeping its serial id. A
 * ByteBuffer passes as it is.
 */
final class FrameEncoder implements OutboundHandler {
    private ChannelHandlerContext context;

    @Override
    public void handlerAdded(ChannelHandlerContext context) {
        this.context = context;
    }

    @Override
    public boolean connect(SocketAddress remote) throws IOException {
        // Connect is not framed; it is forwarded as is.
        return context.getOutboundHandler().connect(remote);
    }

    @Override
    public void write(Object msg, ChannelFuture future) {
        if (msg instanceof BaseRequest) {
            BaseRequest request = (BaseRequest) msg;
            // When packRequest returns null, the request has no body and the frame is header-only.
            ProtoWriter body = request.packRequest();
            msg = ProtoWriter.frame(request.getHeader(), body == null ? null : body.getBuffer());
        } else if (msg instanceof ChunkedPacket) {
            ChunkedPacket packet = (ChunkedPacket) msg;
            // The UI side's header, serial id included, is reused as is, so the reply echoes a
            // serial that side knows.
            msg = ProtoWriter.frame(packet.getHeader(), packet.body);
        }
        // Only a ByteBuffer reaches the next handler; any other type fails this cast.
        context.getOutboundHandler().write((ByteBuffer) msg, future);
    }

    @Override
    public void close(ChannelFuture future) {
        context.getOutboundHandler().close(future);
    }

    @Override
    public void exceptionCaught(Throwable cause) {
    }
}
