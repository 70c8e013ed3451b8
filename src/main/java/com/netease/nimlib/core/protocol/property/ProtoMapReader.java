/*
 * Marshals a string-to-long map as a count followed by key and value pairs; unmarshal replaces the
 * map with a fresh one.
 */
package com.netease.nimlib.core.protocol.property;

import com.netease.nimlib.core.protocol.pack.Marshallable;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * A string-to-long map of a body, such as account to uid.
 */
public final class ProtoMapReader implements Marshallable {
    public Map<String, Long> map = new HashMap<>();

    @Override
    public final void marshal(ProtoWriter writer) {
        writer.put(map.size());
        // HashMap iteration order is unspecified, so the order of pairs on the wire can differ
        // between runs.
        for (Map.Entry<String, Long> entry : map.entrySet()) {
            writer.put(entry.getKey());
            writer.put(entry.getValue().longValue());
        }
    }

    @Override
    public final void unmarshal(ProtoReader reader) {
        map = new HashMap<>();
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            String key = reader.readString("utf-8");
            // A repeated key keeps the last value read.
            map.put(key, reader.readLong());
        }
    }
}
