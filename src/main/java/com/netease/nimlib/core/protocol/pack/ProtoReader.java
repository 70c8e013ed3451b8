/*
 * Wraps a body in a little-endian view and reads values by position, each read advancing a shared
 * position. readFrame cuts one frame off the socket buffer and returns its header together with a
 * reader on the rest.
 */
package com.netease.nimlib.core.protocol.pack;

import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.protocol.response.ResponseData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Reads the body of a packet in the order it was written. The format is described on ProtoWriter.
 */
public final class ProtoReader {
    private final ByteBuffer buffer;

    public ProtoReader(ByteBuffer buffer) {
        // duplicate gives this reader its own position and byte order and leaves the caller's
        // buffer untouched.
        this.buffer = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Takes one whole frame off the front of in (in read mode), or returns null and leaves in
     * untouched while the frame is not complete yet.
     */
    public static ResponseData.Notification readFrame(ByteBuffer in) {
        if (in.remaining() < 4) {
            return null;
        }
        // The length is read through a duplicate, so nothing is consumed while the frame is
        // incomplete. Example: a length of 10 followed by 7 bytes gives remaining 11, which is
        // less than 14, so the result is null.
        int length = in.duplicate().order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (in.remaining() < 4 + length) {
            return null;
        }
        byte[] bytes = new byte[length];
        // Skips the length prefix, then copies exactly length bytes; reading the header from the
        // copy leaves the reader positioned at the body.
        in.position(in.position() + 4);
        in.get(bytes);
        ProtoReader reader = new ProtoReader(ByteBuffer.wrap(bytes));
        Header header = new Header();
        reader.read(header);
        return new ResponseData.Notification(header, reader);
    }

    public final byte readByte() {
        return buffer.get();
    }

    public final boolean readBool() {
        return buffer.get() != 0;
    }

    public final short readShort() {
        return buffer.getShort();
    }

    public final int readInt() {
        return buffer.getInt();
    }

    public final long readLong() {
        return buffer.getLong();
    }

    public final String readString(String charsetName) {
        // A byte count from the wire sizes the array.
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, Charset.forName(charsetName));
    }

    public final void read(Marshallable value) {
        value.unmarshal(this);
    }

    /**
     * The bytes not read yet, copied into a heap buffer with position 0.
     */
    public final ByteBuffer toByteBuffer() {
        byte[] bytes = new byte[buffer.remaining()];
        // duplicate copies the bytes without moving this reader's position, so later reads still
        // see them.
        buffer.duplicate().get(bytes);
        return ByteBuffer.wrap(bytes);
    }
}
