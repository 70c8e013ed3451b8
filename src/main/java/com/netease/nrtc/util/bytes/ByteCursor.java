/*
 * Reads and writes fixed-width integers in little-endian order at a moving index into a
 * caller-supplied byte array, and copies blocks between that array and a ByteBuffer. Each put or
 * get uses the bytes at position and then advances it by the value's width, so values must be read
 * back in the order and widths they were written. No bounds are checked here, so running past the
 * array end raises the array's own index exception.
 */
package com.netease.nrtc.util.bytes;

import java.nio.ByteBuffer;

/**
 * 这个类用于在字节数组中进行游标移动读写，在内部会保持一个游标，每次读写操作之后游标就会向后进行移动
 */
public final class ByteCursor {

    private byte[] buffer;
    /**
     * Index of the next byte to read or write; it is public so callers can seek or read how many
     * bytes were written.
     */
    public int position;

    public final void setBuffer(byte[] buffer) {
        this.buffer = buffer;
        this.position = 0;
    }

    /**
     * Copies the first position bytes, which are the bytes written since the last set or reset, to
     * the start of dest, but only when dest is large enough. The count is returned either way, so
     * a result larger than dest.length means nothing was copied.
     */
    public final int copyOut(byte[] dest) {
        int pos = position;
        if (pos <= dest.length) {
            System.arraycopy(buffer, 0, dest, 0, pos);
        }
        return pos;
    }

    public final void resetBuffer(byte[] buffer) {
        this.buffer = buffer;
        this.position = 0;
    }

    public final ByteCursor putByte(byte value) {
        buffer[position++] = value;
        return this;
    }

    public final byte getByte() {
        return buffer[position++];
    }

    /**
     * Low byte first: putShort((short) 0x1234) stores 0x34 and then 0x12.
     */
    public final ByteCursor putShort(short value) {
        buffer[position] = (byte) value;
        buffer[position + 1] = (byte) (value >> 8);
        position += 2;
        return this;
    }

    public final short getShort() {
        // Masking with 0xff stops each byte from sign-extending before the OR; the final cast
        // restores the sign, so the bytes 0xFF 0xFF read back as -1.
        short result = (short) (
                ((buffer[position] & 0xff) << 0) |
                        ((buffer[position + 1] & 0xff) << 8)
        );
        position += 2;
        return result;
    }

    public final ByteCursor putInt(int value) {
        buffer[position] = (byte) value;
        buffer[position + 1] = (byte) (value >> 8);
        buffer[position + 2] = (byte) (value >> 16);
        buffer[position + 3] = (byte) (value >> 24);
        position += 4;
        return this;
    }

    public final int getInt() {
        int result =
                ((buffer[position] & 0xff) << 0) |
                        ((buffer[position + 1] & 0xff) << 8) |
                        ((buffer[position + 2] & 0xff) << 16) |
                        ((buffer[position + 3] & 0xff) << 24);
        position += 4;
        return result;
    }

    public final ByteCursor putLong(long value) {
        buffer[position] = (byte) value;
        buffer[position + 1] = (byte) (value >> 8);
        buffer[position + 2] = (byte) (value >> 16);
        buffer[position + 3] = (byte) (value >> 24);
        buffer[position + 4] = (byte) (value >> 32);
        buffer[position + 5] = (byte) (value >> 40);
        buffer[position + 6] = (byte) (value >> 48);
        buffer[position + 7] = (byte) (value >> 56);
        position += 8;
        return this;
    }

    public final long getLong() {
        long result =
                ((buffer[position]     & 0xffL) <<  0) |
                        ((buffer[position + 1] & 0xffL) <<  8) |
                        ((buffer[position + 2] & 0xffL) << 16) |
                        ((buffer[position + 3] & 0xffL) << 24) |
                        ((buffer[position + 4] & 0xffL) << 32) |
                        ((buffer[position + 5] & 0xffL) << 40) |
                        ((buffer[position + 6] & 0xffL) << 48) |
                        ((buffer[position + 7] & 0xffL) << 56);
        position += 8;
        return result;
    }

    public final ByteCursor readFrom(ByteBuffer buffer, int size) {
        // Rewinding makes the transfer start at index 0 of the ByteBuffer whatever its position
        // was; size bytes are then copied into this array at position.
        buffer.rewind();
        buffer.get(this.buffer, position, size);
        position += size;
        return this;
    }

    public final void writeTo(ByteBuffer buffer, int size) {
        buffer.rewind();
        buffer.put(this.buffer, position, size);
        position += size;
    }

}
