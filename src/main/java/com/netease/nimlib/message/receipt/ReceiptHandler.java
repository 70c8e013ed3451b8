/*
 * Keeps a read receipt only if it is later than the receipt cached for its session, then writes it
 * to the account's database. A received receipt is also dispatched to the observers. The check and
 * the put on each map run while holding a lock on that map, so two receipts for one session cannot
 * both pass the check. The database write and the dispatch run after the lock is released.
 */
package com.netease.nimlib.message.receipt;

import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.message.ReceiptCache;
import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;

import java.util.Collections;

/**
 * Keeps the read receipts of the P2P sessions: the ones this account sends and the ones it gets,
 * in ReceiptCache and in the account's database.
 */
public final class ReceiptHandler {
    /**
     * Created when the class loads and shared by all callers.
     */
    public static final ReceiptHandler instance = new ReceiptHandler();

    private ReceiptHandler() {
    }

    /**
     * Records a receipt to send; false when one as late was sent for the session already.
     */
    public boolean updateReceipt(MessageReceipt receipt) {
        ReceiptCache cache = ReceiptCache.Holder.INSTANCE;
        synchronized (cache.sent) {
            MessageReceipt sent = cache.sent.get(receipt.getSessionId());
            // An equal time counts as already sent. For example, with 100 cached, a receipt at 100
            // returns false and one at 101 replaces it.
            if (sent != null && sent.getTime() >= receipt.getTime()) {
                return false;
            }
            cache.sent.put(receipt.getSessionId(), receipt);
        }
        // Only receipts the cache accepted reach the send_receipt table.
        DatabaseManager.getInstance().getDatabase().execSQL("INSERT OR REPLACE INTO send_receipt (session_id,time) VALUES (?,?)",
                new Object[]{receipt.getSessionId(), receipt.getTime()});
        return true;
    }

    /**
     * A receipt from the other account of a session: kept, and handed to the receipt observers
     * unless an as late one came before.
     */
    public void onReceive(MessageReceipt receipt) {
        ReceiptCache cache = ReceiptCache.Holder.INSTANCE;
        synchronized (cache.received) {
            MessageReceipt received = cache.received.get(receipt.getSessionId());
            // Uses the same rule as for sent receipts: a cached 100 drops an incoming 100 but
            // keeps an incoming 101.
            if (received != null && received.getTime() >= receipt.getTime()) {
                return;
            }
            cache.received.put(receipt.getSessionId(), receipt);
        }
        // The receipt's time is written to both time and max_time.
        DatabaseManager.getInstance().getDatabase().execSQL("INSERT OR REPLACE INTO message_receipt (session_id,time,max_time) VALUES (?,?,?)",
                new Object[]{receipt.getSessionId(), receipt.getTime(), receipt.getTime()});
        // Each accepted receipt is dispatched by itself as a one-element list, the same list shape
        // ReceiptSyncer dispatches in bulk.
        ObserverDispatcher.dispatch("MsgServiceObserver/observeMessageReceipt", Collections.singletonList(receipt));
    }
}
