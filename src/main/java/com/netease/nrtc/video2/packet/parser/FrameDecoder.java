/*
 * Fills a BufferedFrame from one received video packet using a single reused ByteCursor. Each
 * decode points the cursor at the new array, reads the header fields into the frame, then copies
 * the payload. Versions 1 and 2 share readHeader and differ only in rotation, while version 0 sets
 * to zero the fields it does not carry. The cursor is shared between calls, so one decode must
 * finish before the next starts on the same decoder.
 */
package com.netease.nrtc.video2.packet.parser;

import com.netease.nrtc.util.bytes.ByteCursor;
import com.netease.nrtc.video2.BufferedFrame;

/**
 * Parses the video packets that VideoSender builds, all fields little-endian.
 * <ul>
 * <li>version 0, 20 byte header: payload length (int), timestamp (long), width (int), height (int);</li>
 * <li>version 1, 24 byte header: header size (int), timestamp (long), width and height (unsigned
 * short each), group, key flag, temporal id, a zero byte, flags (int);</li>
 * <li>version 2: as version 1, with the zero byte holding the rotation in quarter turns.</li>
 * </ul>
 * The payload after the header is copied into frame.data, which must hold it. Each decode returns
 * the payload length, or -1 for a packet shorter than its header says.
 */
public final class FrameDecoder {
    private final ByteCursor reader = new ByteCursor();

    public int decodeProtocol0(byte[] data, int length, BufferedFrame frame) {
        if (length < 20) {
            return -1;
        }
        reader.setBuffer(data);
        int payload = reader.getInt();
        frame.absTimestamp = reader.getLong();
        frame.width = reader.getInt();
        frame.height = reader.getInt();
        // Checked after reading because the length is in the header. Example: a 120 byte packet
        // allows a payload of at most 100.
        if (payload <= 0 || payload > length - 20) {
            return -1;
        }
        // Version 0 carries no layering, flags or rotation, so values left from an earlier decode
        // into the same frame are cleared.
        frame.group = 0;
        frame.gopIndex = 0;
        frame.keyFrame = 0;
        frame.temporalLayer = 0;
        frame.flags = 0;
        frame.rotate = 0;
        return readPayload(frame, payload);
    }

    public int decodeProtocol1(byte[] data, int length, BufferedFrame frame) {
        int headerSize = readHeader(data, length, frame);
        if (headerSize < 0) {
            return -1;
        }
        frame.rotate = 0;
        // The payload is everything after the declared header, not a length field. Example: a 1000
        // byte packet with header size 24 gives 976 bytes.
        return readPayload(frame, length - headerSize);
    }

    public int decodeProtocol2(byte[] data, int length, BufferedFrame frame) {
        int headerSize = readHeader(data, length, frame);
        if (headerSize < 0) {
            return -1;
        }
        // Byte 19 is the one readHeader skips. Only its low two bits count, so 3 gives 270 degrees
        // and 5 gives 90.
        frame.rotate = (data[19] & 3) * 90;
        return readPayload(frame, length - headerSize);
    }

    /**
     * Reads the common version 1 and 2 header and leaves the reader at its end. The group byte
     * fills both group and gopIndex, which VideoBuffer reads under these two names.
     */
    private int readHeader(byte[] data, int length, BufferedFrame frame) {
        if (length < 24) {
            return -1;
        }
        reader.setBuffer(data);
        int headerSize = reader.getInt();
        if (headerSize < 24 || headerSize > length) {
            return -1;
        }
        frame.absTimestamp = reader.getLong();
        // Masking makes the 16-bit sizes unsigned, so 0xFFFF reads as 65535 and not -1.
        frame.width = reader.getShort() & 0xffff;
        frame.height = reader.getShort() & 0xffff;
        frame.gopIndex = reader.getByte();
        frame.group = frame.gopIndex;
        frame.keyFrame = reader.getByte();
        frame.temporalLayer = reader.getByte();
        reader.getByte();
        frame.flags = reader.getInt();
        // Jumping to headerSize accepts headers longer than 24 bytes and ignores their extra
        // bytes.
        reader.position = headerSize;
        return headerSize;
    }

    private int readPayload(BufferedFrame frame, int payload) {
        // Rejects an empty payload, and a frame whose buffer is missing or too small, before
        // anything is copied.
        if (payload <= 0 || frame.data == null || frame.data.capacity() < payload) {
            return -1;
        }
        // Copies from the cursor's current position, which is why the header readers must leave it
        // at the header's end. dataLen marks how much of data is valid.
        reader.writeTo(frame.data, payload);
        frame.dataLen = payload;
        return payload;
    }
}
