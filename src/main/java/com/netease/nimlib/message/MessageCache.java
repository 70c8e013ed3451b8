/*
 * Process-wide, concurrent in-memory maps of messages by uuid. MessageDao.onMessageInserted puts
 * each newly stored outgoing message into outgoing.
 */
package com.netease.nimlib.message;

import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Messages of the logged-in account kept in memory, by uuid, in two maps; both are emptied at
 * logout.
 */
public final class MessageCache {
    private static final MessageCache INSTANCE = new MessageCache();

    public final Map<String, IMMessage> outgoing = new ConcurrentHashMap<>();

    public final Map<String, IMMessage> secondary = new ConcurrentHashMap<>();

    private MessageCache() {
    }

    public static MessageCache getInstance() {
        return INSTANCE;
    }
}
