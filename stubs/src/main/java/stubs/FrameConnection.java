package stubs;

import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.protocol.response.ResponseData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One client connection of the TCP stand-ins (ImServer, ChatRoomServer): reads the SDK's frames
 * (see ProtoWriter) on its own thread and hands each to {@link #handle}; writes replies and pushes.
 */
abstract class FrameConnection extends Thread {
    /** Makes the connection for an accepted socket. */
    interface Factory {
        FrameConnection open(Socket socket);
    }

    final Socket socket;

    FrameConnection(Socket socket) {
        this.socket = socket;
        setDaemon(true);
    }

    /** Listens on 127.0.0.1 (any free port for 0) and starts a connection for each client until the socket is closed. */
    static ServerSocket listen(int port, String name, final Factory factory) throws IOException {
        final ServerSocket listening = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs until the server socket is closed.
                while (!listening.isClosed()) {
                    try {
                        Socket socket = listening.accept();
                        // A connection that the kernel took while close() was under way is not served.
                        if (listening.isClosed()) {
                            socket.close();
                            return;
                        }
                        factory.open(socket).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, name);
        acceptor.setDaemon(true);
        acceptor.start();
        return listening;
    }

    abstract void handle(Header header, ProtoReader body) throws IOException;

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Runs until the peer or the server closes the connection.
            while (!socket.isClosed()) {
                byte[] length = new byte[4];
                in.readFully(length);
                byte[] frame = new byte[4 + ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                System.arraycopy(length, 0, frame, 0, 4);
                in.readFully(frame, 4, frame.length - 4);
                ResponseData.Notification packet = ProtoReader.readFrame(ByteBuffer.wrap(frame));
                handle(packet.header, packet.body);
            }
        } catch (IOException e) {
            // The connection ended.
        } finally {
            close();
        }
    }

    /** Sends a reply with the request's ids and serial id. */
    public void reply(Header request, int code, ProtoWriter body) {
        Header header = new Header(request.serviceId, request.commandId);
        header.serialId = request.serialId;
        header.responseCode = (short) code;
        send(header, body);
    }

    /** Sends a packet; a push has serial id 0 and, unless set, code 200. */
    public synchronized void send(Header header, ProtoWriter body) {
        if (header.responseCode == 0) {
            header.responseCode = 200;
        }
        ByteBuffer frame = ProtoWriter.frame(header, body == null ? null : body.getBuffer());
        try {
            OutputStream out = socket.getOutputStream();
            out.write(frame.array(), 0, frame.limit());
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }
}
