/*
 * Maps chat ids to call records in a concurrent map for the life of the process. put, called by
 * CallRecordStore, replaces any earlier record with the same id. No entry is ever removed.
 */
package com.netease.nimlib.avchat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The call records of this run by chat id, so an answer or a hang-up updates its call's record.
 */
public final class CallRecordCache {
    private static final Map<Long, CallRecord> records = new ConcurrentHashMap<>();

    private CallRecordCache() {
    }

    public static CallRecord get(long chatId) {
        return records.get(chatId);
    }

    static void put(CallRecord record) {
        records.put(record.chatId, record);
    }
}
