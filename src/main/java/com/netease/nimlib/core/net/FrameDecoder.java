/*
 * Collects socket bytes in a buffer that stays in write mode between reads. It flips the buffer to
 * pull out whole frames, then compacts it so a partial frame carries over to the next read.
 */
package com.netease.nimlib.core.net;

import com.netease.nimlib.channel.core.ChannelHandlerContext;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.net.channel.handler.InboundHandler;
import com.netease.nimlib.protocol.response.ResponseData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The first inbound handler: reads the socket when it is readable, cuts the bytes into frames
 * (format on ProtoWriter) and hands each one up as a ResponseData.Notification. The end of the
 * stream or a read error closes the channel; an error anywhere on the channel closes it too.
 */
final class FrameDecoder implements InboundHandler {
    private ChannelHandlerContext context;
    /**
     * Starts at 64 KiB and is replaced by a larger one when a frame needs it; it never shrinks
     * back.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);

    @Override
    public void handlerAdded(ChannelHandlerContext context) {
        this.context = context;
    }

    @Override
    public void read() {
        try {
            // A negative count means the peer closed the stream.
            if (context.getChannel().getSocket().channel.read(buffer) < 0) {
                context.getChannel().disconnect();
                return;
            }
        } catch (IOException e) {
            exceptionCaught(e);
            return;
        }
        // Switches to read mode, covering the unread bytes up to what was just read.
        buffer.flip();
        ResponseData.Notification notification;
        // readFrame stops at the first incomplete frame without consuming it.
        while ((notification = ProtoReader.readFrame(buffer)) != null) {
            context.getInboundHandler().messageReceived(notification);
        }
        // A frame larger than the buffer makes it grow to hold the whole frame.
        if (buffer.remaining() >= 4) {
            // Example: a pending length of 100000 gives need 100004, which exceeds the 65536
            // capacity, so a 100004-byte buffer takes the partial frame.
            int need = 4 + buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (need > buffer.capacity()) {
                ByteBuffer bigger = ByteBuffer.allocate(need);
                // put leaves the new buffer in write mode, positioned after the copied bytes, so
                // the next read appends just as it would after compact.
                bigger.put(buffer);
                buffer = bigger;
                return;
            }
        }
        // Moves the leftover bytes to the front and returns to write mode for the next read.
        buffer.compact();
    }

    @Override
    public void messageReceived(Object msg) {
    }

    @Override
    public void channelInactive() {
        context.getInboundHandler().channelInactive();
    }

    @Override
    public void exceptionCaught(Throwable cause) {
        Logger.w("link", "channel error, closing: " + cause);
        context.getChannel().disconnect();
    }
}
