/*
 * Stores properties as tag-to-text entries in insertion order, converting numbers on the way in
 * and out. marshal writes them in that order with a 16-bit tag, and unmarshal reloads them from
 * scratch.
 */
package com.netease.nimlib.core.protocol.property;

import com.netease.nimlib.core.protocol.pack.Marshallable;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A property map: numeric tags to values, all kept as text (numbers in decimal). A missing number
 * reads as 0 and a missing string as null; putting a null string leaves the tag out.
 */
public final class ProtoMessageBuilder implements Marshallable {
    /**
     * LinkedHashMap keeps the order in which tags were first put; putting a tag again replaces its
     * value in place.
     */
    private final Map<Integer, String> properties = new LinkedHashMap<>();

    public final ProtoMessageBuilder put(int tag, String value) {
        if (value != null) {
            properties.put(tag, value);
        }
        return this;
    }

    public final ProtoMessageBuilder put(int tag, int value) {
        properties.put(tag, String.valueOf(value));
        return this;
    }

    public final ProtoMessageBuilder put(int tag, long value) {
        properties.put(tag, String.valueOf(value));
        return this;
    }

    public final boolean has(int tag) {
        return properties.containsKey(tag);
    }

    public final String getString(int tag) {
        return properties.get(tag);
    }

    public final int getInteger(int tag) {
        String value = properties.get(tag);
        // A text value that is not a decimal int throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    public final long getLong(int tag) {
        String value = properties.get(tag);
        return value == null ? 0L : Long.parseLong(value);
    }

    @Override
    public final void marshal(ProtoWriter writer) {
        writer.put(properties.size());
        for (Map.Entry<Integer, String> entry : properties.entrySet()) {
            // Tags are cut to 16 bits, so a tag above 65535 wraps; for example, 65536 is written
            // as 0.
            writer.put((short) entry.getKey().intValue());
            writer.put(entry.getValue());
        }
    }

    @Override
    public final void unmarshal(ProtoReader reader) {
        // Cleared first so a reused builder keeps no old tags; a tag repeated on the wire keeps
        // its last value.
        properties.clear();
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            // The mask reads the tag as unsigned, so 0xFFFF comes back as 65535, not -1; this
            // round-trips tags 0 through 65535.
            int tag = reader.readShort() & 0xFFFF;
            properties.put(tag, reader.readString("utf-8"));
        }
    }
}
