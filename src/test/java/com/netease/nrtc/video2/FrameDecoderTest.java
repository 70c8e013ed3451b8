/*
 * Hand-built little-endian packets go through the three FrameDecoder versions. Each version
 * returns the payload length and copies the payload into the frame's direct buffer, or returns -1
 * when the sizes do not fit. Versions 2 and 1 are fed the same 24-byte header, which starts with
 * its own size; version 0 uses a 20-byte header that starts with the payload length. The receiver
 * tests use a FramePool seeded with one known frame, so acquiring it again shows the frame came
 * back. VideoBuffer is checked for eviction and key frame requests, and VideoSender for disposing
 * while its own thread calls back.
 */
package com.netease.nrtc.video2;

import android.os.Looper;

import com.netease.nrtc.util.pool.FramePool;
import com.netease.nrtc.video2.engine.EngineCallback;
import com.netease.nrtc.video2.packet.parser.FrameDecoder;
import com.netease.nrtc.video2.receiver.VideoReceiver;
import com.netease.nrtc.video2.receiver.VideoSender;
import com.netease.nrtc.video2.render2.SurfaceViewRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Packets are written out byte by byte as VideoSender lays them out (little-endian), so a change
 * on either end of the video packet protocol shows here; then what the receiver does with frames,
 * and the sender's teardown.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameDecoderTest {
    /**
     * Appended after every header; its length, 7, is what each successful decode must return.
     */
    private static final byte[] PAYLOAD = {0, 0, 0, 1, 0x65, 0x11, 0x22};

    private static byte[] packet(byte[] header) {
        // Header bytes come first, then PAYLOAD, so a header2 packet is 31 bytes.
        byte[] packet = new byte[header.length + PAYLOAD.length];
        System.arraycopy(header, 0, packet, 0, header.length);
        System.arraycopy(PAYLOAD, 0, packet, header.length, PAYLOAD.length);
        return packet;
    }

    /**
     * The first field is written as given, so a test can claim a header larger than the 24 bytes
     * actually present.
     */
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
        // The capacity limits how much payload the decoder may copy; a capacity below the payload
        // length makes decoding fail.
        frame.data = ByteBuffer.allocateDirect(capacity);
        return frame;
    }

    private static byte[] payloadOf(BufferedFrame frame) {
        byte[] out = new byte[frame.dataLen];
        // Rewinds so that the read starts at the buffer's first byte, whatever position the decode
        // left; dataLen sets how many bytes are taken.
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
        // The group byte also sets gopIndex.
        assertEquals(5, frame.gopIndex);
        assertEquals(1, frame.keyFrame);
        assertEquals(2, frame.temporalLayer);
        // Rotation code 3 comes out as 270 degrees.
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
        // Same bytes but rotation code 2, yet version 1 leaves rotate at 0.
        assertEquals(0, frame.rotate);

        // Set on purpose: version 0 carries no rotation, group, key flag or temporal fields, so
        // the asserts below show that it clears them on a reused frame.
        frame.rotate = 90;
        byte[] v0 = packet(new byte[]{
                (byte) PAYLOAD.length, 0, 0, 0,
                0x15, (byte) 0xcd, 0x5b, 0x07, 0, 0, 0, 0,
                (byte) 0x80, 0x02, 0, 0,                     // width 640
                (byte) 0xe0, 0x01, 0, 0});                   // height 480
        // Here the first field, 7, is the payload length, not a header size.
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
        // 23 bytes cannot hold the 24-byte header, and exactly 24 bytes leave no payload; both
        // give -1.
        assertEquals(-1, decoder.decodeProtocol2(v2, 23, frame(64)));
        assertEquals(-1, decoder.decodeProtocol2(v2, 24, frame(64)));
        byte[] oversized = packet(header2(40, 0));
        // A header that claims 40 bytes in a 31-byte packet is refused.
        assertEquals(-1, decoder.decodeProtocol1(oversized, oversized.length, frame(64)));
        // A capacity of 6 cannot take the 7-byte payload.
        assertEquals(-1, decoder.decodeProtocol2(v2, v2.length, frame(PAYLOAD.length - 1)));

        // Thirty zero bytes, of which the first 20 are the version 0 header.
        byte[] v0 = new byte[30];
        v0[0] = 11;                                          // payload length 11, only 10 follow
        assertEquals(-1, decoder.decodeProtocol0(v0, v0.length, frame(64)));
    }

    @Test
    public void receiverGivesBackTheFrameOfAPacketItCannotRead() {
        FramePool pool = new FramePool(BufferedFrame.class, 1 << 20);
        VideoReceiver receiver = new VideoReceiver(RuntimeEnvironment.getApplication(), null, pool, null, 7, 2);
        receiver.setReceiving(true);
        BufferedFrame frame = frame(64);
        // Releasing the single frame into the pool makes it the frame the receiver takes for the
        // next packet.
        pool.release(frame);
        // The receiver cannot read an 8-byte packet of zeros, and the frame taken for it must go
        // back to the pool, which assertSame checks.
        receiver.onPacket(0, new byte[8], 8);
        assertSame(frame, pool.acquireFrame(64));
    }

    private static BufferedFrame queued(int index, int group, int key) {
        BufferedFrame frame = new BufferedFrame();
        frame.frameIndex = index;
        frame.group = group;
        frame.keyFrame = (byte) key;
        frame.highPriority = key == 1;
        return frame;
    }

    @Test
    public void bufferGivesBackAnEvictedKeyFrameAndAsksForKeyFrames() {
        List<Long> requests = new ArrayList<>();
        // The 7 is the id passed to the key frame callback, as the entries in requests show.
        VideoBuffer buffer = new VideoBuffer(7, requests::add);
        // when full, key frame 45 evicts key frame 0; frames 1 to 44 are skipped to reach it
        for (int i = 0; i <= 45; i++) {
            // Frames 0 and 45 are key frames, because i % 45 == 0 for them; all frames are in
            // group 2.
            buffer.offer(queued(i, 2, i % 45 == 0 ? 1 : 0));
        }
        assertEquals(45, buffer.poll().frameIndex);
        // The 45 dropped frames are 0 through 44, handed back to the caller.
        assertEquals(45, buffer.drainDroppedFrames().size());
        assertEquals(Collections.emptyList(), requests);
        // frame 46 is lost and no key frame is buffered: one is asked for
        for (int i = 47; i <= 50; i++) {
            buffer.offer(queued(i, 2, 0));
        }
        // With 46 missing, the buffer holds 47 to 50 but returns nothing rather than skip the gap.
        assertNull(buffer.poll());
        assertEquals(Collections.singletonList(7L), requests);
        // as at the start of a group without one
        buffer.offer(queued(51, 4, 0));
        assertEquals(Arrays.asList(7L, 7L), requests);
    }

    @Test
    public void workerGivesBackZeroSizedFramesAndStopsWhenIdle() throws Exception {
        // Loads the native nrtc_engine library into the JVM before the receiver and render are
        // used.
        System.loadLibrary("nrtc_engine");
        FramePool pool = new FramePool(BufferedFrame.class, 1 << 20);
        VideoReceiver receiver = new VideoReceiver(RuntimeEnvironment.getApplication(), null, pool, null, 7, 2);
        receiver.setReceiving(true);
        receiver.attachRender(new SurfaceViewRender(RuntimeEnvironment.getApplication()), false, 0);
        byte[] packet = packet(header2(24, 0));
        // Bytes 12 to 15 hold the width and height in the version 2 header.
        Arrays.fill(packet, 12, 16, (byte) 0); // 0 x 0
        BufferedFrame frame = frame(64);
        pool.release(frame);
        receiver.onPacket(0, packet, packet.length);
        // Two packets but one worker: the thread-name check shows the receiver starts a single
        // receiver_ thread, not one per packet.
        receiver.onPacket(1, packet, packet.length);
        List<Thread> workers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("receiver_")) {
                workers.add(thread);
            }
        }
        assertEquals(1, workers.size());
        // Advances the main looper by 20 ms so that work posted there runs before the wait for the
        // frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        long end = System.currentTimeMillis() + 10000;
        // The frame comes back from another thread, so the test polls for it for up to 10 seconds.
        while (pool.acquireFrame(64) != frame) {
            assertTrue("frame not given back", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // no packet for 90 s: the watchdog stops the worker
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        for (Thread worker : workers) {
            // Each worker must have ended within 10 seconds of the watchdog running.
            worker.join(10000);
            assertFalse(worker.isAlive());
        }
    }

    @Test
    public void senderDisposesWhileItsThreadPostsACallback() throws Exception {
        System.loadLibrary("nrtc_engine");
        VideoSender[] sender = new VideoSender[1];
        // The one-element array lets the lambda and the proxy reach the sender, which is created
        // later.
        Thread disposer = new Thread(() -> sender[0].dispose());
        // the failed snapshot's callback runs on the sender thread: dispose starts and waits for it
        EngineCallback listener = (EngineCallback) Proxy.newProxyInstance(EngineCallback.class.getClassLoader(),
                new Class[]{EngineCallback.class}, (proxy, method, args) -> {
                    // Every other EngineCallback method does nothing and returns null.
                    if (method.getName().equals("onSnapshot")) {
                        disposer.start();
                        // WAITING means dispose has started and is blocked waiting for the sender
                        // thread, which is the thread running this callback.
                        while (disposer.getState() != Thread.State.WAITING) {
                            Thread.sleep(1);
                        }
                        // Sends another callback from that same thread while dispose waits; the
                        // test passes only if dispose still returns.
                        sender[0].onVideoFpsReported(15);
                    }
                    return null;
                });
        sender[0] = new VideoSender(RuntimeEnvironment.getApplication(), null, null, listener);
        sender[0].setRendering(true);
        // takeSnapshot returns true; the snapshot then fails, and its onSnapshot callback runs on
        // the sender thread.
        assertTrue(sender[0].takeSnapshot());
        long end = System.currentTimeMillis() + 10000;
        // Leaving NEW shows that onSnapshot ran and started the disposer.
        while (disposer.getState() == Thread.State.NEW) {
            assertTrue("no snapshot callback", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        disposer.join(10000);
        // A disposer still alive after 10 seconds means dispose never returned.
        assertFalse(disposer.isAlive());
    }
}
