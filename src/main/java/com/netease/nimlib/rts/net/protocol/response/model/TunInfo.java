/*
 * Writes and reads one tunnel's server addresses in the packet format. unmarshal reads the fields
 * in exactly the order marshal writes them.
 */
package com.netease.nimlib.rts.net.protocol.response.model;

import com.netease.nimlib.core.protocol.pack.Marshallable;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * The servers of one tunnel: {@code string address | list proxy | u32 count | list turn...}.
 */
public final class TunInfo implements Marshallable {
    public String address;
    public List<String> proxy = new ArrayList<>();
    public List<List<String>> turn = new ArrayList<>();

    @Override
    public final void marshal(ProtoWriter writer) {
        writer.put(address);
        ProtoUtil.writeList(writer, proxy);
        // turn is written as a count followed by one string list per group, so an empty turn
        // writes only a count of 0.
        writer.put(turn.size());
        for (List<String> group : turn) {
            ProtoUtil.writeList(writer, group);
        }
    }

    @Override
    public final void unmarshal(ProtoReader reader) {
        address = reader.readString("utf-8");
        proxy = ProtoUtil.readStringList(reader);
        // A negative count makes the ArrayList constructor throw IllegalArgumentException, and a
        // count of zero leaves turn empty.
        int count = reader.readInt();
        turn = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            turn.add(ProtoUtil.readStringList(reader));
        }
    }
}
