package com.netease.nrtc.video2;

import com.netease.nrtc.video2.packet.parser.FrameDecoder;

import org.junit.Test;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Packets are written out byte by byte as VideoSender lays them out (little-endian), so a change
 * on either end of the video packet protocol shows here.
 */
public class FrameDecoderTest {
    private static final byte[] PAYLOAD = {0, 0, 0, 1, 0x65, 0x11, 0x22};

    private static byte[] packet(byte[] header) {
        byte[] packet = new byte[header.length + PAYLOAD.length];
        System.arraycopy(header, 0, packet, 0, header.length);
        System.arraycopy(PAYLOAD, 0, packet, header.length, PAYLOAD.length);
        return packet;
    }

    private static byte[] header2(int headerSize, int rotationCode) {
        return new byte[]{
                (byte) headerSize, 0, 0, 0,
                0x15, (byte) 0xcd, 0x5b, 0x07, 0, 0, 0, 0,   // timestamp 123456789
                (byte) 0x40, (byte) 0x9c, (byte) 0xe0, 0x01, // width 40000, height 480
                5, 1, 2, (byte) rotationCode,                // group, key flag, temporal id, rotation
                1, 0, 0, 0};                                 // flags
    }

    private static BufferedFrame frame(int capacity) {
        BufferedFrame frame = new BufferedFrame();
        frame.data = ByteBuffer.allocateDirect(capacity);
        return frame;
    }

    private static byte[] payloadOf(BufferedFrame frame) {
        byte[] out = new byte[frame.dataLen];
        frame.data.rewind();
        frame.data.get(out);
        return out;
    }

    @Test
    public void version2HeaderFillsFrameAndPayload() {
        byte[] packet = packet(header2(24, 3));
        BufferedFrame frame = frame(packet.length);
        assertEquals(PAYLOAD.length, new FrameDecoder().decodeProtocol2(packet, packet.length, frame));
        assertEquals(123456789L, frame.absTimestamp);
        assertEquals(40000, frame.width);
        assertEquals(480, frame.height);
        assertEquals(5, frame.group);
        assertEquals(5, frame.gopIndex);
        assertEquals(1, frame.keyFrame);
        assertEquals(2, frame.temporalLayer);
        assertEquals(270, frame.rotate);
        assertEquals(1, frame.flags);
        assertArrayEquals(PAYLOAD, payloadOf(frame));
    }

    @Test
    public void version1IgnoresRotationByteAndVersion0ResetsReusedFrame() {
        FrameDecoder decoder = new FrameDecoder();
        byte[] v1 = packet(header2(24, 2));
        BufferedFrame frame = frame(v1.length);
        assertEquals(PAYLOAD.length, decoder.decodeProtocol1(v1, v1.length, frame));
        assertEquals(0, frame.rotate);

        frame.rotate = 90;
        byte[] v0 = packet(new byte[]{
                (byte) PAYLOAD.length, 0, 0, 0,
                0x15, (byte) 0xcd, 0x5b, 0x07, 0, 0, 0, 0,
                (byte) 0x80, 0x02, 0, 0,                     // width 640
                (byte) 0xe0, 0x01, 0, 0});                   // height 480
        assertEquals(PAYLOAD.length, decoder.decodeProtocol0(v0, v0.length, frame));
        assertEquals(123456789L, frame.absTimestamp);
        assertEquals(640, frame.width);
        assertEquals(480, frame.height);
        assertEquals(0, frame.group);
        assertEquals(0, frame.keyFrame);
        assertEquals(0, frame.temporalLayer);
        assertEquals(0, frame.rotate);
        assertArrayEquals(PAYLOAD, payloadOf(frame));
    }

    @Test
    public void packetsShorterThanTheirHeaderSaysAreRefused() {
        FrameDecoder decoder = new FrameDecoder();
        byte[] v2 = packet(header2(24, 0));
        assertEquals(-1, decoder.decodeProtocol2(v2, 23, frame(64)));
        assertEquals(-1, decoder.decodeProtocol2(v2, 24, frame(64)));
        byte[] oversized = packet(header2(40, 0));
        assertEquals(-1, decoder.decodeProtocol1(oversized, oversized.length, frame(64)));
        assertEquals(-1, decoder.decodeProtocol2(v2, v2.length, frame(PAYLOAD.length - 1)));

        byte[] v0 = new byte[30];
        v0[0] = 11;                                          // payload length 11, only 10 follow
        assertEquals(-1, decoder.decodeProtocol0(v0, v0.length, frame(64)));
    }
}
