/*
 * Takes a snapshot of the cached received receipts and hands them to the receipt observers as one
 * list. Sent receipts are never dispatched.
 */
package com.netease.nimlib.message;

import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the app's receipt observers up to date with the receipts in ReceiptCache.
 */
public final class ReceiptSyncer {
    public static final class Holder {
        public static final ReceiptSyncer INSTANCE = new ReceiptSyncer();
    }

    private ReceiptSyncer() {
    }

    /**
     * Hands the received receipts, if any, to the observers of MsgServiceObserver's
     * observeMessageReceipt as one list.
     */
    public void sync() {
        // The values are copied into a new list, so the list handed out does not change while the
        // concurrent map is updated.
        List<MessageReceipt> receipts = new ArrayList<>(ReceiptCache.Holder.INSTANCE.received.values());
        // An empty cache dispatches nothing.
        if (!receipts.isEmpty()) {
            ObserverDispatcher.dispatch("MsgServiceObserver/observeMessageReceipt", receipts);
        }
    }
}
