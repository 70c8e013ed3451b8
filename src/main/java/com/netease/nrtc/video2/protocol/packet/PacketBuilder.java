/*
 * Pairs a growable heap ByteBuffer with a ByteCursor that writes into it.
 */
package com.netease.nrtc.video2.protocol.packet;

import com.netease.nrtc.util.bytes.ByteCursor;

import java.nio.ByteBuffer;

/**
 * 视频包组装缓冲区。The sender grows buffer to fit header and payload and writes the packet into
 * its array through writer. buffer is a heap buffer, so array() is always available.
 */
public final class PacketBuilder {
    /**
     * Starts at zero capacity, so the first packet always needs a larger buffer.
     */
    public ByteBuffer buffer = ByteBuffer.allocate(0);
    public final ByteCursor writer = new ByteCursor();
}
