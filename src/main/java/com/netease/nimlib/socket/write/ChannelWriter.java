/*
 * Drains queued byte buffers into a non-blocking socket channel in order, completing each buffer's
 * future once it is fully written. flush goes through pendingWrites from the head and stops at the
 * first buffer that is not finished. For that buffer, writeBuffer either adds OP_WRITE to the
 * selection key when the socket accepts no bytes, or posts flush back to the connection's event
 * loop after seven partial writes. channel and selectionKey must be set before flush or connect is
 * called.
 */
package com.netease.nimlib.socket.write;

import com.netease.nimlib.channel.core.Channel;
import com.netease.nimlib.channel.core.ChannelFuture;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class ChannelWriter {
    /**
     * A flush reached while another flush is running returns at once, so the running iterator over
     * pendingWrites is not disturbed.
     */
    public boolean writing = false;
    public SelectionKey selectionKey;
    public SocketChannel channel;
    public Channel connection;
    public final List<PendingWrite> pendingWrites = new LinkedList<>();

    public ChannelWriter(Channel connection) {
        this.connection = connection;
    }

    public final boolean isConnected() {
        if (channel != null && channel.isOpen() && channel.isConnected()) {
            return true;
        }
        return false;
    }

    public final void flush() {
        if (writing) {
            return;
        }
        writing = true;

        // Buffers are written strictly in queue order: finished ones are removed, and the first
        // unfinished one stops the loop and stays at the head.
        Iterator<PendingWrite> it = pendingWrites.iterator();
        while (it.hasNext()) {
            PendingWrite pendingWrite = it.next();
            if (writeBuffer(pendingWrite.buffer, pendingWrite.callback)) {
                it.remove();
            } else {
                break;
            }
        }
        writing = false;
    }

    // 最多写7次；写入0字节时注册OP_WRITE等待可写，否则投递到事件循环继续写
    private boolean writeBuffer(ByteBuffer buffer, ChannelFuture callback) {
        // An empty buffer completes its future at once without touching the socket.
        if (buffer.remaining() == 0) {
            callback.setSuccess();
            return true;
        }

        try {
            boolean register = false;
            // At most 7 write calls per attempt. If all 7 accept some bytes and data still
            // remains, the attempt ends and the work is posted back to the event loop instead.
            for (int i=0;i<7;i++) {
                int written = channel.write(buffer);
                // Zero bytes means the socket send buffer is full, so this waits for the selector
                // to report the channel writable.
                if (written == 0) {
                    register = true;
                    break;
                }
                if (buffer.remaining() <= 0) {
                    callback.setSuccess();
                    return true;
                }
            }
            if (register) {
                // OP_WRITE is added to the interest set, so reading goes on while the write waits.
                selectionKey.interestOps(selectionKey.interestOps() | SelectionKey.OP_WRITE);
            } else {
                // Posting back lets other tasks on the same loop run before the remaining bytes
                // are written.
                connection.getEventLoop().execute(new Runnable() {
                    @Override
                    public void run() {
                        flush();
                    }
                });
            }
        } catch (Throwable e) {
            // The error goes to the pipeline; the buffer stays queued and false stops the current
            // flush.
            connection.getPipeline().fireExceptionCaught(e);
        }
        return false;
    }

    /**
     * Returns true only when the non-blocking connect finished immediately; otherwise OP_CONNECT
     * replaces the interest set. If anything throws, the channel is closed and the exception is
     * passed on.
     */
    public final boolean connect(SocketAddress remoteAddress) throws IOException {
        boolean connected = false;
        boolean success = false;
        try {
            connected = channel.connect(remoteAddress);
            if (!connected) {
                selectionKey.interestOps(SelectionKey.OP_CONNECT);
            }
            success = true;
        } finally {
            if (!success) {
                try {
                    channel.close();
                } catch (IOException ignore) {
                }
            }
        }
        return connected;
    }

    /**
     * Pairs a buffer with the future to complete; the buffer's position advances as bytes are
     * written, so a retry resumes where the last write stopped.
     */
    public static final class PendingWrite {
        public ChannelFuture callback;
        ByteBuffer buffer;

        public PendingWrite(ByteBuffer buffer, ChannelFuture future) {
            this.buffer = buffer;
            this.callback = future;
        }
    }
}
