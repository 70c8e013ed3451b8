/*
 * Implemented by Header, ProtoMapReader and ProtoMessageBuilder; marshal and unmarshal must match
 * field for field.
 */
package com.netease.nimlib.core.protocol.pack;

/**
 * A value that writes itself into a body and reads itself back in the same order.
 */
public interface Marshallable {
    void marshal(ProtoWriter writer);

    void unmarshal(ProtoReader reader);
}
