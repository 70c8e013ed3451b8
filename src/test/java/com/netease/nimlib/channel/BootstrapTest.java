/*
 * Exercises Bootstrap's socket channel against a loopback ServerSocketChannel that the test drives
 * by hand from the peer side: connect, ordered writes, reads, close and refused connect. Each test
 * gets a fresh server on a free port and a Bootstrap whose pipeline holds Reader, then Collector.
 * Reader pulls bytes off the socket and hands each chunk on; Collector appends it to the shared
 * received buffer under that buffer's lock. Reader also counts down inactive when the channel goes
 * inactive. Tests wait on ChannelFutures through listeners, each wait bounded by a timeout so a
 * hang fails rather than blocks.
 */
package com.netease.nimlib.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.channel.core.Channel;
import com.netease.nimlib.channel.core.ChannelFuture;
import com.netease.nimlib.channel.core.ChannelFutureListener;
import com.netease.nimlib.channel.core.ChannelHandlerContext;
import com.netease.nimlib.channel.core.ChannelInitializer;
import com.netease.nimlib.channel.core.ChannelPipeline;
import com.netease.nimlib.net.channel.handler.InboundHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The socket link against a loopback server: connect, ordered writes, reads, close, refusal. */
@RunWith(RobolectricTestRunner.class)
public class BootstrapTest {

    private ServerSocketChannel server;
    private Bootstrap bootstrap;
    /**
     * Written by Collector on the channel's thread and read by the test thread, so both sides lock
     * on this object.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Counted down by Reader.channelInactive; tests await it to learn the channel has gone
     * inactive.
     */
    private final CountDownLatch inactive = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        server = ServerSocketChannel.open();
        // A 4096-byte receive buffer here, with the 4096-byte send buffer below, means a megabyte
        // write cannot be taken by the kernel in one go, so the writer has to wait and resume.
        server.socket().setReceiveBufferSize(4096);
        // Port 0 lets the OS pick a free port; tests read it back with getLocalPort.
        server.bind(new InetSocketAddress("127.0.0.1", 0));
        bootstrap = new Bootstrap();
        bootstrap.timeout = 30000;
        bootstrap.setOption(SocketOptions.SO_SNDBUF, 4096).setOption(SocketOptions.TCP_NODELAY, true);
        // Reader is added before Collector, and Reader hands its chunks on through its context to
        // the handler that follows it.
        bootstrap.initializer = new ChannelInitializer() {
            @Override
            public void initChannel(ChannelPipeline pipeline) {
                pipeline.addLast(new Reader());
                pipeline.addLast(new Collector());
            }
        };
    }

    @After
    public void tearDown() throws IOException {
        // Stops the Bootstrap's event loop, then closes the listening socket; in the
        // refused-connect test the server is already closed, and closing it again does nothing.
        bootstrap.eventLoop.shutdown();
        server.close();
    }

    @Test
    public void writesLargerThanTheSocketBufferArriveWholeAndInOrderThenRepliesReachTheHandler() throws Exception {
        ChannelFuture connect = bootstrap.connect("127.0.0.1", server.socket().getLocalPort());
        await(connect);
        assertTrue(connect.isSuccess());
        SocketChannel peer = server.accept();
        Channel channel = connect.channel;

        // Two 1 MiB parts and one of 300000 bytes, 2,397,152 bytes in all, each with its own seed
        // so a reordered or lost chunk changes the compared bytes.
        byte[][] parts = {pattern(1 << 20, 1), pattern(1 << 20, 2), pattern(300000, 3)};
        ChannelFuture[] writes = new ChannelFuture[parts.length];
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            // All three writes are queued before the peer reads anything, so the later ones line
            // up behind a pending one.
            writes[i] = channel.write(ByteBuffer.wrap(parts[i]));
            expected.write(parts[i]);
        }
        ByteBuffer got = ByteBuffer.allocate(expected.size());
        // The peer channel is blocking, so this reads until exactly the expected total has
        // arrived.
        while (got.hasRemaining()) {
            peer.read(got);
        }
        assertArrayEquals(expected.toByteArray(), got.array());
        // Futures are checked only after the peer drained the data, since with the small buffers
        // they cannot all finish before that.
        for (ChannelFuture write : writes) {
            await(write);
            assertTrue(write.isSuccess());
        }

        // Reading goes on after the writer waited for OP_WRITE.
        peer.write(ByteBuffer.wrap("pong".getBytes("UTF-8")));
        // Polls up to 10 s for the four bytes of "pong" to reach Collector; received() takes the
        // same lock Collector writes under.
        long deadline = System.currentTimeMillis() + 10000;
        while (received() < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals("pong", received.toString("UTF-8"));

        // Closing the peer makes Reader's read return -1, which disconnects the channel and leads
        // to channelInactive.
        peer.close();
        assertTrue(inactive.await(10, TimeUnit.SECONDS));
        assertFalse(channel.isOpen());
    }

    @Test
    public void closeFailsPendingWritesAndLaterWrites() throws Exception {
        ChannelFuture connect = bootstrap.connect("127.0.0.1", server.socket().getLocalPort());
        await(connect);
        SocketChannel peer = server.accept(); // never reads, so the big write stays pending
        Channel channel = connect.channel;

        // 8 MiB, far beyond both socket buffers, so with the peer not reading it is still pending
        // at disconnect; the 10-byte write queues behind it.
        ChannelFuture big = channel.write(ByteBuffer.wrap(pattern(8 << 20, 4)));
        ChannelFuture small = channel.write(ByteBuffer.wrap(pattern(10, 5)));
        // Disconnecting while both writes are pending: both futures must complete, and
        // unsuccessfully.
        channel.disconnect();
        await(big);
        await(small);
        assertFalse(big.isSuccess());
        assertFalse(small.isSuccess());
        assertTrue(inactive.await(10, TimeUnit.SECONDS));

        // A write after the channel went inactive must still complete its future, as a failure.
        ChannelFuture late = channel.write(ByteBuffer.wrap(pattern(10, 6)));
        await(late);
        assertFalse(late.isSuccess());
        peer.close();
    }

    @Test
    public void connectToAClosedPortFailsItsFuture() throws Exception {
        // The port is read first, then the server closed, so nothing listens there and the connect
        // is refused.
        int port = server.socket().getLocalPort();
        server.close();
        ChannelFuture connect = bootstrap.connect("127.0.0.1", port);
        await(connect);
        assertFalse(connect.isSuccess());
        assertFalse(connect.channel.isOpen());
    }

    private int received() {
        synchronized (received) {
            return received.size();
        }
    }

    /**
     * Fails the test if no listener call arrives within 20 s; the latch lets the test thread block
     * until the channel's thread completes the future.
     */
    private static void await(ChannelFuture future) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture f) {
                done.countDown();
            }
        });
        assertTrue("future not completed", done.await(20, TimeUnit.SECONDS));
    }

    /**
     * Byte i is (byte)(i * 31 + seed): for seed 1 the bytes start 1, 32, 63, 94, so parts of equal
     * size but different seeds differ.
     */
    private static byte[] pattern(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * 31 + seed);
        }
        return b;
    }

    /** First inbound handler: reads the socket and hands each chunk up; closes at end of stream. */
    private final class Reader implements InboundHandler {

        private ChannelHandlerContext context;

        @Override
        public void handlerAdded(ChannelHandlerContext context) {
            this.context = context;
        }

        @Override
        public void read() {
            // Each call hands up at most 4096 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            try {
                // A negative count is end of stream: the peer closed, so the channel is
                // disconnected and nothing is handed up.
                if (context.getChannel().getSocket().channel.read(buffer) < 0) {
                    context.getChannel().disconnect();
                    return;
                }
            } catch (IOException e) {
                // A read error is handled like end of stream.
                context.getChannel().disconnect();
                return;
            }
            // Only the bytes actually read are copied, so a short read gives a short chunk and a
            // zero-byte read an empty array.
            buffer.flip();
            byte[] chunk = new byte[buffer.remaining()];
            buffer.get(chunk);
            context.getInboundHandler().messageReceived(chunk);
        }

        @Override
        public void messageReceived(Object msg) {
        }

        @Override
        public void channelInactive() {
            inactive.countDown();
        }

        @Override
        public void exceptionCaught(Throwable cause) {
        }
    }

    /** Second inbound handler: keeps what the reader hands up. */
    private final class Collector implements InboundHandler {

        @Override
        public void handlerAdded(ChannelHandlerContext context) {
        }

        @Override
        public void read() {
        }

        @Override
        public void messageReceived(Object msg) {
            synchronized (received) {
                // The cast relies on Reader handing up only byte arrays.
                byte[] chunk = (byte[]) msg;
                received.write(chunk, 0, chunk.length);
            }
        }

        @Override
        public void channelInactive() {
        }

        @Override
        public void exceptionCaught(Throwable cause) {
        }
    }
}
