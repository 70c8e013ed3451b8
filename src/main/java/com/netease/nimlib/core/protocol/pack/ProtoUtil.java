/*
 * Static helpers for lists and skipped values in positional bodies; the reader must know from the
 * field whether a list holds strings or longs.
 */
package com.netease.nimlib.core.protocol.pack;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists and skipped values of a body (format on ProtoWriter).
 */
public final class ProtoUtil {
    /**
     * Writes the count, then each item: Strings as strings, Longs as longs.
     */
    public static void writeList(ProtoWriter writer, List<?> list) {
        if (list == null) {
            // A null list is written as count 0, so it reads back as an empty list.
            writer.put(0);
            return;
        }
        writer.put(list.size());
        for (Object item : list) {
            if (item instanceof Long) {
                writer.put(((Long) item).longValue());
            } else {
                // Anything that is not a Long is cast to String; a null item is written as the
                // empty string.
                writer.put((String) item);
            }
        }
    }

    public static List<String> readStringList(ProtoReader reader) {
        int count = reader.readInt();
        List<String> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each item is a length-prefixed UTF-8 string.
            list.add(reader.readString("utf-8"));
        }
        return list;
    }

    public static List<Long> readLongList(ProtoReader reader) {
        int count = reader.readInt();
        List<Long> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(reader.readLong());
        }
        return list;
    }

    /**
     * Skips one string-shaped value: a byte count and that many bytes.
     */
    public static void skip(ProtoReader reader) {
        // The decoded string is thrown away; only the advance of the position matters.
        reader.readString("utf-8");
    }
}
