package com.netease.nimlib.msg.history;

import com.netease.nimlib.core.protocol.Header;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A second account on the IM stand-in, speaking the frame format itself: it sends requests with a
 * property-map body and reads replies and pushes.
 */
final class RawImClient {
    private final Socket socket;
    private final DataInputStream in;
    private final List<ResponseData.Notification> pushes = new ArrayList<>();
    private short serial = 1;

    RawImClient(int port, String account, String token) throws IOException {
        socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        LoginRequest login = new LoginRequest();
        login.properties = new ProtoMessageBuilder().put(19, account).put(1000, token);
        if (request(login.getServiceId(), login.getCommandId(), login.packRequest()).header.responseCode != 200) {
            throw new IOException("login refused");
        }
    }

    /** Sends a request and returns its reply; pushes read meanwhile are kept for nextPush. */
    ResponseData.Notification request(byte serviceId, byte commandId, ProtoWriter body) throws IOException {
        Header header = new Header(serviceId, commandId);
        header.serialId = ++serial;
        ByteBuffer frame = ProtoWriter.frame(header, body.getBuffer());
        socket.getOutputStream().write(frame.array(), 0, frame.limit());
        while (true) {
            ResponseData.Notification packet = read();
            if (packet.header.serialId == serial) {
                return packet;
            }
            pushes.add(packet);
        }
    }

    /** The body of the next push with these ids. */
    ProtoMessageBuilder nextPush(byte serviceId, byte commandId) throws IOException {
        for (Iterator<ResponseData.Notification> it = pushes.iterator(); it.hasNext(); ) {
            ResponseData.Notification packet = it.next();
            if (packet.header.serviceId == serviceId && packet.header.commandId == commandId) {
                it.remove();
                return properties(packet);
            }
        }
        while (true) {
            ResponseData.Notification packet = read();
            if (packet.header.serviceId == serviceId && packet.header.commandId == commandId) {
                return properties(packet);
            }
            pushes.add(packet);
        }
    }

    void close() throws IOException {
        socket.close();
    }

    static ProtoMessageBuilder properties(ResponseData.Notification packet) {
        ProtoMessageBuilder properties = new ProtoMessageBuilder();
        packet.body.read(properties);
        return properties;
    }

    private ResponseData.Notification read() throws IOException {
        byte[] length = new byte[4];
        in.readFully(length);
        byte[] bytes = new byte[4 + ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        System.arraycopy(length, 0, bytes, 0, 4);
        in.readFully(bytes, 4, bytes.length - 4);
        return ProtoReader.readFrame(ByteBuffer.wrap(bytes));
    }
}
