/*
 * Runs on the batcher's handler and adds one incoming batch to the batcher's shared pending list.
 * It then either delivers everything pending to the receive-message observers at once or leaves it
 * for the batcher's delayed flushTask, working directly on the batcher's pendingMessages,
 * lastFlushTime and flushScheduled fields.
 */
package com.netease.nimlib.chatroom;

import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;

import java.util.ArrayList;
import java.util.List;

// Queues incoming messages and flushes them at once, or schedules a delayed flush if the last one was too recent.
public final class PendingFlushTask implements Runnable {
    final List messages;
    final RoomMessageBatcher batcher;

    public PendingFlushTask(RoomMessageBatcher batcher, List list) {
        this.batcher = batcher;
        this.messages = list;
    }

    @Override
    public final void run() {
        this.batcher.pendingMessages.addAll(this.messages);
        // Since lastFlushTime starts at 0, the first batch goes out at once, while a run at 1200
        // ms after a flush at 1000 ms waits.
        if (System.currentTimeMillis() - this.batcher.lastFlushTime >= 300) {
            List arrayList = new ArrayList();
            // Copying before clearing hands observers a list that the clear cannot empty.
            arrayList.addAll(this.batcher.pendingMessages);
            this.batcher.pendingMessages.clear();
            if (!arrayList.isEmpty()) {
                ChatRoomConverter.logReceivedMessages(arrayList);
                ObserverDispatcher.dispatch(ChatRoomServiceObserver.class.getSimpleName() + '/' + "observeReceiveMessage", arrayList);
                this.batcher.lastFlushTime = System.currentTimeMillis();
            }
        } else if (!this.batcher.flushScheduled) {
            this.batcher.getHandler().postDelayed(this.batcher.flushTask, 300);
            this.batcher.flushScheduled = true;
        }
    }
}
