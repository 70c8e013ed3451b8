/*
 * Decodes a received packet into the ResponseData subclass registered for its service and command
 * ids. register fills a shared id table from a class's ProtocolInfo annotation. decode looks up
 * the packet's ids, creates the instance, attaches the header and lets the instance read its body.
 */
package com.netease.nimlib.protocol.response;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.core.protocol.pack.ProtoReader;

import java.util.HashMap;
import java.util.Map;

/**
 * A received packet, read into the response class registered for its service and command ids
 * (plain ResponseData when none is). Service ids are unique across links, so one table serves all.
 */
public class ResponseData {
    /**
     * Keyed by key(serviceId, commandId). Both register and decode synchronize on the map itself.
     */
    private static final Map<Integer, Class<? extends ResponseData>> TYPES = new HashMap<>();

    public Header header;

    /**
     * The request this answers, once matched by serial id; null for pushes.
     */
    public BaseRequest request;

    /**
     * Records the class under each command id of its {@link ProtocolInfo} (a comma-separated list).
     */
    public static void register(Class<? extends ResponseData> type) {
        ProtocolInfo info = type.getAnnotation(ProtocolInfo.class);
        if (info == null) {
            return;
        }
        synchronized (TYPES) {
            // A value of "1, 2" registers two keys, while an empty or non-numeric entry throws
            // NumberFormatException. A later class registered under the same ids replaces the
            // earlier one.
            for (String commandId : info.commandId().split(",")) {
                TYPES.put(key(info.serviceId(), Integer.parseInt(commandId.trim())), type);
            }
        }
    }

    public static ResponseData decode(Notification notification) {
        Class<? extends ResponseData> type;
        synchronized (TYPES) {
            type = TYPES.get(key(notification.header.serviceId, notification.header.commandId));
        }
        ResponseData data;
        try {
            // newInstance needs an accessible no-argument constructor, and any failure is rethrown
            // as an IllegalStateException. Unknown ids still decode, as a plain ResponseData.
            data = type == null ? new ResponseData() : type.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + type, e);
        }
        data.header = notification.header;
        // A packet with no body keeps whatever field values the constructor set.
        if (notification.body != null) {
            data.unpackBody(notification.body);
        }
        return data;
    }

    private static int key(int serviceId, int commandId) {
        // Masking with 0xFF keeps a negative byte id from sign-extending into the service bits.
        // For example, service 10 and command 3 give 10 << 8 | 3 = 2563, and command (byte) -1
        // counts as 255, giving 2815.
        return (serviceId & 0xFF) << 8 | (commandId & 0xFF);
    }

    public final boolean isSuccess() {
        // Any response code other than 200 counts as a failure.
        return header.responseCode == 200;
    }

    public final byte getServiceId() {
        return header.serviceId;
    }

    public final byte getCommandId() {
        return header.commandId;
    }

    public final short getSerialId() {
        return header.serialId;
    }

    public final int getResponseCode() {
        return header.responseCode;
    }

    /**
     * Reads the body's fields; the base class has none.
     */
    public ProtoReader unpackBody(ProtoReader reader) {
        return reader;
    }

    /**
     * A raw packet: its header and its unread body.
     */
    public static final class Notification {
        public final Header header;
        public final ProtoReader body;

        public Notification(Header header, ProtoReader body) {
            this.header = header;
            this.body = body;
        }
    }
}
