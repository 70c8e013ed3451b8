/*
 * Static bridge from the message and file-transfer code to app observers. Each method passes its
 * argument to ObserverDispatcher under a fixed "Interface/method" key. That is the same form
 * ServiceProxy builds when an observer registers, so every key here must match the observer
 * interface's simple name and method name exactly.
 */
package com.netease.nimlib.service;

import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.nos.model.NosTransferInfo;
import com.netease.nimlib.sdk.nos.model.NosTransferProgress;

import java.util.List;

/**
 * Hands message and transfer events to the observers registered through MsgServiceObserver and
 * NosServiceObserver.
 */
public final class EventDispatcher {
    private EventDispatcher() {
    }

    public static void notifyRecentContactUpdate(RecentContact recent) {
        // Updates and deletions carry the same RecentContact type but go to different keys, so
        // observers of one never see the other.
        ObserverDispatcher.dispatch("MsgServiceObserver/observeRecentContact", recent);
    }

    public static void notifyRecentContactDeleted(RecentContact recent) {
        ObserverDispatcher.dispatch("MsgServiceObserver/observeRecentContactDeleted", recent);
    }

    public static void notifyReceiveMessages(List<? extends IMMessage> messages) {
        // The whole list goes out as one event, not one dispatch per message.
        ObserverDispatcher.dispatch("MsgServiceObserver/observeReceiveMessage", messages);
    }

    /**
     * A message whose status or attachment status changed.
     */
    public static void notifyMsgStatus(IMMessage message) {
        ObserverDispatcher.dispatch("MsgServiceObserver/observeMsgStatus", message);
    }

    public static void notifyTransfer(NosTransferInfo info) {
        // Transfer status and byte progress use separate keys, so an observer registers for each
        // one it wants.
        ObserverDispatcher.dispatch("NosServiceObserver/observeNosTransferStatus", info);
    }

    public static void notifyProgress(String key, long transferred, long total) {
        // A new progress object is built on each call; for example, key "k" with 512 of 1024 bytes
        // becomes one NosTransferProgress holding those three values.
        ObserverDispatcher.dispatch("NosServiceObserver/observeNosTransferProgress",
                new NosTransferProgress(key, transferred, total));
    }
}
