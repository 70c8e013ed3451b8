package com.netease.nimlib.rts;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.core.request.login.LoginRequest;
import com.netease.nimlib.protocol.response.ResponseData;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The second party of a session: a client of the IM stand-in that speaks the frame format itself. */
final class RawClient {
    private final Socket socket;

    RawClient(int port, String account, int clientType) throws IOException {
        socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(10000);
        LoginRequest login = new LoginRequest();
        login.properties = new ProtoMessageBuilder().put(19, account).put(1000, "secret")
                .put(3, clientType).put(4, "raw-os").put(13, "raw-device");
        send(login);
        read(1, 2);
    }

    void send(BaseRequest request) throws IOException {
        ProtoWriter body = request.packRequest();
        ByteBuffer frame = ProtoWriter.frame(request.getHeader(), body == null ? null : body.getBuffer());
        socket.getOutputStream().write(frame.array(), 0, frame.limit());
    }

    /** The next packet of the session service with the command id, read into its response class. */
    ResponseData next(int commandId) throws IOException {
        return ResponseData.decode(read(10, commandId));
    }

    private ResponseData.Notification read(int serviceId, int commandId) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            byte[] length = new byte[4];
            in.readFully(length);
            byte[] bytes = new byte[4 + ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
            System.arraycopy(length, 0, bytes, 0, 4);
            in.readFully(bytes, 4, bytes.length - 4);
            ResponseData.Notification packet = ProtoReader.readFrame(ByteBuffer.wrap(bytes));
            if (packet.header.serviceId == serviceId && packet.header.commandId == commandId) {
                return packet;
            }
        }
    }

    void close() throws IOException {
        socket.close();
    }
}
