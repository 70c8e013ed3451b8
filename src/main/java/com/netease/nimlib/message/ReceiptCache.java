/*
 * Keeps one read receipt per session in two concurrent maps, one for receipts the other side sent
 * and one for receipts this account sent. Every caller shares one instance through Holder. The put
 * methods load whole lists into these maps. ReceiptHandler reads and updates the same maps, and
 * ReceiptSyncer reads the received one.
 */
package com.netease.nimlib.message;

import com.netease.nimlib.sdk.msg.model.MessageReceipt;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The read receipts of the logged-in account's P2P sessions, by session id, loaded from the
 * database at login.
 */
public final class ReceiptCache {
    public static final class Holder {
        /**
         * The instance is created when Holder is first used, and every caller gets that same one.
         */
        public static final ReceiptCache INSTANCE = new ReceiptCache();
    }

    /**
     * The receipts the other side sent: the messages up to their time are read.
     */
    public final Map<String, MessageReceipt> received = new ConcurrentHashMap<>();

    /**
     * The receipts this account sent.
     */
    public final Map<String, MessageReceipt> sent = new ConcurrentHashMap<>();

    /**
     * The constructor is private, so Holder.INSTANCE is the only instance.
     */
    private ReceiptCache() {
    }

    public void putReceived(List<MessageReceipt> receipts) {
        put(received, receipts);
    }

    public void putSent(List<MessageReceipt> receipts) {
        put(sent, receipts);
    }

    private static void put(Map<String, MessageReceipt> cache, List<MessageReceipt> receipts) {
        for (MessageReceipt receipt : receipts) {
            // A later receipt for the same session replaces an earlier one whatever its time; only
            // ReceiptHandler compares times.
            cache.put(receipt.getSessionId(), receipt);
        }
    }
}
