/*
 * Marshals and unmarshals the 6-byte packet header in wire order. Both skip the tag, so it never
 * crosses the socket.
 */
package com.netease.nimlib.core.protocol;

import com.netease.nimlib.core.protocol.pack.Marshallable;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

/**
 * The packet header: service id, command id, serial id and response code (layout on ProtoWriter).
 */
public final class Header implements Marshallable {
    public byte serviceId;
    public byte commandId;
    /**
     * Signed in Java, so values above 32767 read back as negative.
     */
    public short serialId;
    public short responseCode;
    /**
     * A local label carried with the packet between the two sides of the SDK; not on the wire.
     */
    public String tag;

    public Header() {
    }

    /**
     * serialId and responseCode start at 0; the heartbeat sets serialId afterwards.
     */
    public Header(byte serviceId, byte commandId) {
        this.serviceId = serviceId;
        this.commandId = commandId;
    }

    @Override
    public final void marshal(ProtoWriter writer) {
        // The order must match unmarshal and the layout on ProtoWriter: a byte, a byte, then two
        // shorts.
        writer.put(serviceId);
        writer.put(commandId);
        writer.put(serialId);
        writer.put(responseCode);
    }

    @Override
    public final void unmarshal(ProtoReader reader) {
        serviceId = reader.readByte();
        commandId = reader.readByte();
        serialId = reader.readShort();
        responseCode = reader.readShort();
    }
}
