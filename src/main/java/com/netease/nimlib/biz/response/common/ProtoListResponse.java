/*
 * Decodes a counted list of property maps: an int count, then that many maps, each read into its
 * own builder. On failure items keeps its initial empty list rather than becoming null, so
 * handlers can iterate it without a null check.
 */
package com.netease.nimlib.biz.response.common;

import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.protocol.response.ResponseData;

import java.util.ArrayList;
import java.util.List;

/**
 * A response whose body, on success, is a list of property maps: the count, then each map.
 */
public class ProtoListResponse extends ResponseData {
    public List<ProtoMessageBuilder> items = new ArrayList<>();

    @Override
    public ProtoReader unpackBody(ProtoReader reader) {
        // A failed response has no body.
        if (!isSuccess()) {
            return reader;
        }
        int count = reader.readInt();
        // Replaces the initial list. A count of 0 gives an empty list and reads nothing more.
        items = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ProtoMessageBuilder item = new ProtoMessageBuilder();
            reader.read(item);
            items.add(item);
        }
        return reader;
    }
}
