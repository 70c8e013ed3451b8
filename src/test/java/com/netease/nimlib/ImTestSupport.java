/*
 * Shared helpers for the IM tests. init points NIMClient at a local IM server and, when asked, a
 * local file server. login blocks until the status LOGINED arrives, and next and result turn
 * callbacks into values through blocking queues, each with a 10 s limit. RawClient opens its own
 * socket to the IM server, and a daemon thread reads length-prefixed frames into a list. request,
 * next and take pick packets from that list by service, command and serial id, running the main
 * looper while they wait so the SDK's own handling keeps going.
 */
package com.netease.nimlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.core.request.login.LoginRequest;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.ServerAddresses;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;

import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the IM tests share: the SDK set up against the stand-ins and logged in, waits for what the
 * SDK hands on, and a second party that speaks the frame format itself.
 */
public final class ImTestSupport {
    private ImTestSupport() {
    }

    /** Inits the SDK against the IM stand-in on the port and, when nosPort is not 0, the file stand-in. */
    public static void init(int port, int nosPort) {
        SDKOptions options = new SDKOptions();
        options.appKey = "app";
        options.serverAddresses = new ServerAddresses();
        options.serverAddresses.defaultLink = "127.0.0.1:" + port;
        // With nosPort 0 the upload and download addresses stay unset.
        if (nosPort != 0) {
            options.serverAddresses.nosUpload = "127.0.0.1:" + nosPort;
            options.serverAddresses.nosDownload = "127.0.0.1:" + nosPort;
        }
        NIMClient.init(RuntimeEnvironment.getApplication(), null, options);
    }

    /** Logs in and waits for the status LOGINED. */
    public static void login(String account, String token) throws InterruptedException {
        final BlockingQueue<Object> statuses = new LinkedBlockingQueue<>();
        Observer<StatusCode> observer = new Observer<StatusCode>() {
            @Override
            public void onEvent(StatusCode status) {
                statuses.add(status);
            }
        };
        // true registers the observer before login starts, so no status is missed. The finally
        // block unregisters it even when the wait fails.
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(observer, true);
        try {
            NIMClient.getService(AuthService.class).login(new LoginInfo(account, token));
            // Statuses before LOGINED are discarded. next fails the test if no status arrives
            // within 10 s.
            while (next(statuses) != StatusCode.LOGINED) {
                // LOGINING first
            }
        } finally {
            NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(observer, false);
        }
    }

    /** The next value of the queue, waiting up to 10 s. */
    public static Object next(BlockingQueue<Object> queue) throws InterruptedException {
        Object value = queue.poll(10, TimeUnit.SECONDS);
        assertTrue("nothing arrived", value != null);
        return value;
    }

    /** The result of the call: its value ("ok" for none), the failure code or the exception. */
    @SuppressWarnings("unchecked")
    public static Object result(InvocationFuture<?> future) throws InterruptedException {
        // All three outcomes go to one queue: the value, an Integer failure code, or the
        // Throwable. The caller tells them apart by type.
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        ((InvocationFuture<Object>) future).setCallback(new RequestCallback<Object>() {
            @Override
            public void onSuccess(Object value) {
                // LinkedBlockingQueue rejects null, so a null success value is queued as "ok".
                results.add(value == null ? "ok" : value);
            }

            @Override
            public void onFailed(int code) {
                results.add(code);
            }

            @Override
            public void onException(Throwable exception) {
                results.add(exception);
            }
        });
        return next(results);
    }

    /**
     * A client of a stand-in on a socket of its own that speaks the frame format itself; what
     * arrives is kept until a test takes it.
     */
    public static final class RawClient {
        private final Socket socket;
        /**
         * The reader thread adds while take iterates and removes on the test thread. Copy-on-write
         * iteration works on a snapshot, so neither side throws ConcurrentModificationException.
         */
        private final List<ResponseData.Notification> received = new CopyOnWriteArrayList<>();
        /**
         * Incremented before each request, so the first serial id is 1.
         */
        private short serial;

        public RawClient(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        while (true) {
                            byte[] length = new byte[4];
                            in.readFully(length);
                            // The 4-byte little-endian prefix gives the number of bytes after it.
                            // For a prefix of 20, the array is 24 bytes with the prefix copied
                            // back in front, because readFrame takes the whole frame.
                            byte[] bytes = new byte[4 + ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                            System.arraycopy(length, 0, bytes, 0, 4);
                            in.readFully(bytes, 4, bytes.length - 4);
                            received.add(ProtoReader.readFrame(ByteBuffer.wrap(bytes)));
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            // As a daemon, the reader never keeps the JVM alive after the tests finish.
            reader.setDaemon(true);
            reader.start();
        }

        /** A client of the IM stand-in logged in as the account (token "secret") from a client of the type. */
        public static RawClient login(int port, String account, int clientType) throws Exception {
            RawClient client = new RawClient(port);
            LoginRequest login = new LoginRequest();
            // The login packet carries the account, the fixed token, the client type and two texts
            // derived from the account. A reply code other than 200 fails the test.
            login.properties = new ProtoMessageBuilder().put(19, account).put(1000, "secret")
                    .put(3, clientType).put(4, "raw-os").put(13, "raw-" + account);
            assertEquals(200, client.request(login.getServiceId(), login.getCommandId(), login.packRequest()).header.responseCode);
            return client;
        }

        /**
         * Writes the request under its own header and waits for nothing. Replies are picked up
         * later with next or nextResponse.
         */
        public void send(BaseRequest request) throws IOException {
            ProtoWriter body = request.packRequest();
            write(request.getHeader(), body);
        }

        /** Sends a request with a serial id of its own and returns its reply. */
        public ResponseData.Notification request(int serviceId, int commandId, ProtoWriter body) throws Exception {
            // Ids are narrowed to byte here and in take, so both sides compare the same values.
            Header header = new Header((byte) serviceId, (byte) commandId);
            header.serialId = ++serial;
            write(header, body);
            // Matching on the serial id picks this request's own reply even if other packets with
            // the same ids are waiting.
            return take(serviceId, commandId, header.serialId);
        }

        /** The first packet with the ids not taken yet. */
        public ResponseData.Notification next(int serviceId, int commandId) throws Exception {
            return take(serviceId, commandId, -1);
        }

        /** The first packet with the ids not taken yet, read into its response class. */
        @SuppressWarnings("unchecked")
        public <T extends ResponseData> T nextResponse(int serviceId, int commandId) throws Exception {
            // The cast to T is unchecked, so a wrong type only surfaces where the caller uses the
            // value.
            return (T) ResponseData.decode(next(serviceId, commandId));
        }

        public static ProtoMessageBuilder properties(ResponseData.Notification packet) {
            ProtoMessageBuilder properties = new ProtoMessageBuilder();
            packet.body.read(properties);
            return properties;
        }

        public void close() throws IOException {
            socket.close();
        }

        private void write(Header header, ProtoWriter body) throws IOException {
            ByteBuffer frame = ProtoWriter.frame(header, body == null ? null : body.getBuffer());
            // frame.limit() bounds the write because the backing array may be longer than the
            // frame.
            socket.getOutputStream().write(frame.array(), 0, frame.limit());
        }

        /** Waits for the packet (any serial id when serialId is -1), running the main looper meanwhile. */
        private ResponseData.Notification take(int serviceId, int commandId, int serialId) throws InterruptedException {
            // Polls for up to 10 s. Each pass scans the packets oldest first and removes the first
            // match, so a packet is taken only once. It then runs the main looper and sleeps 5 ms.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                for (ResponseData.Notification packet : received) {
                    Header header = packet.header;
                    if (header.serviceId == (byte) serviceId && header.commandId == (byte) commandId
                            && (serialId == -1 || header.serialId == serialId)) {
                        received.remove(packet);
                        return packet;
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            fail("no packet " + serviceId + "/" + commandId);
            // fail always throws, so this return only satisfies the compiler.
            return null;
        }
    }
}
