/*
 * Appends little-endian values to a growing heap buffer and builds frames from a header and a
 * body. getBuffer hands out a copy of the data written so far. ProtoReader reads the same values
 * back in the same order, so a writer and its reader must agree on field order.
 */
package com.netease.nimlib.core.protocol.pack;

import com.netease.nimlib.core.protocol.Header;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Writes the body of a packet. The wire format of the IM link, shared by both ends:
 *
 * <pre>
 * frame   = u32 length | header | body      length counts the header and body bytes
 * header  = u8 serviceId | u8 commandId | u16 serialId | u16 responseCode
 * </pre>
 * All numbers are little-endian. A body is a sequence of positional values with no tags:
 * <pre>
 * byte    = 1 byte
 * bool    = 1 byte, 1 for true, 0 for false
 * int     = 4 bytes, long = 8 bytes
 * string  = u32 byte count | UTF-8 bytes    (null is written as the empty string)
 * list    = u32 count | item...             (strings or longs, see ProtoUtil)
 * propmap = u32 count | (u16 tag | string)...   (ProtoMessageBuilder, values kept as text)
 * map     = u32 count | (string | long)...  (string-to-long, ProtoMapReader)
 * </pre>
 * Replies echo the serviceId, commandId and serialId of their request; pushes from the server use
 * serialId 0. Response code 200 is success. Service 9 is the calls' service; service 1 carries the
 * login (LoginRequest). Each service id is declared once, in its request and response classes.
 */
public final class ProtoWriter {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Starts at 64 bytes and grows through ensure; the position marks the end of written data.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * Wraps a header and the remaining bytes of a body (null for none) into one frame, ready for
     * the socket.
     */
    public static ByteBuffer frame(Header header, ByteBuffer body) {
        ProtoWriter head = new ProtoWriter();
        header.marshal(head);
        ByteBuffer headBuffer = head.getBuffer();
        // Because of duplicate, framing never moves the caller's body position; only the bytes
        // from position to limit are sent.
        ByteBuffer bodyBuffer = body != null ? body.duplicate() : ByteBuffer.allocate(0);
        ByteBuffer frame = ByteBuffer.allocate(4 + headBuffer.remaining() + bodyBuffer.remaining())
                .order(ByteOrder.LITTLE_ENDIAN);
        // Example: a 6-byte header and a 10-byte body give a length of 16 and a 20-byte frame.
        frame.putInt(headBuffer.remaining() + bodyBuffer.remaining());
        frame.put(headBuffer);
        frame.put(bodyBuffer);
        // Flipped so the frame is read from its start.
        frame.flip();
        return frame;
    }

    private void ensure(int more) {
        if (buffer.remaining() < more) {
            // Grows to at least double the capacity, or to exactly enough when one value needs
            // more. Example: capacity 64 at position 64 with ensure(100) gives max(128, 164) =
            // 164.
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + more))
                    .order(ByteOrder.LITTLE_ENDIAN);
            // Flip followed by put copies exactly the written bytes and leaves the new buffer
            // positioned after them.
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
    }

    public final ProtoWriter put(byte value) {
        ensure(1);
        buffer.put(value);
        return this;
    }

    public final ProtoWriter put(boolean value) {
        return put((byte) (value ? 1 : 0));
    }

    public final ProtoWriter put(short value) {
        ensure(2);
        buffer.putShort(value);
        return this;
    }

    public final ProtoWriter put(int value) {
        ensure(4);
        buffer.putInt(value);
        return this;
    }

    public final ProtoWriter put(long value) {
        ensure(8);
        buffer.putLong(value);
        return this;
    }

    public final ProtoWriter put(String value) {
        // null and the empty string produce the same bytes: a zero count and nothing after it.
        byte[] bytes = value == null ? new byte[0] : value.getBytes(UTF8);
        put(bytes.length);
        // The count is written first and covers its own four bytes; this ensure covers the string
        // bytes.
        ensure(bytes.length);
        buffer.put(bytes);
        return this;
    }

    public final ProtoWriter put(Marshallable value) {
        value.marshal(this);
        return this;
    }

    /**
     * The bytes written so far, as a heap buffer whose array starts at offset 0, with position 0
     * and limit at the end of the data.
     */
    public final ByteBuffer getBuffer() {
        byte[] bytes = new byte[buffer.position()];
        // Copies from the backing array, so the result does not change with later writes.
        System.arraycopy(buffer.array(), 0, bytes, 0, bytes.length);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
