/*
 * Collects received messages for one room and hands them to observers in batches at least 300 ms
 * apart, using a handler named after the room. flushMessages posts a PendingFlushTask for each
 * incoming list, and that task and flushTask share the pending list, last flush time and scheduled
 * flag kept here. recordUuids separately keeps a bounded queue of recent uuids, and reset clears
 * all of this state.
 */
package com.netease.nimlib.chatroom;

import android.os.Handler;

import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.thread.handler.HandlerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RoomMessageBatcher {
    private static final int MAX_MSG_ID_SIZE = 500;

    Queue<String> messageIds = new ConcurrentLinkedQueue<>();
    List<IMMessageImpl> pendingMessages = new CopyOnWriteArrayList<>();
    long lastFlushTime = 0;
    /**
     * True while flushTask is posted and has not yet run; flushTask itself and reset clear it.
     */
    boolean flushScheduled = false;

    private Handler handler;
    private final String roomId;

    public RoomMessageBatcher(String roomId) {
        this.roomId = roomId;
    }

    /**
     * The handler is made lazily, so the first call after construction or reset creates a new one.
     */
    public final Handler getHandler() {
        if (this.handler == null) {
            this.handler = HandlerProvider.getInstance().newHandler("RoomMessage_" + this.roomId);
        }
        return this.handler;
    }

    public final void reset() {
        this.messageIds.clear();
        // Posted delayed flushes are removed before the handler reference is dropped, and the next
        // getHandler call then builds a new handler.
        getHandler().removeCallbacks(this.flushTask);
        this.handler = null;
        this.pendingMessages.clear();
        this.lastFlushTime = 0;
        this.flushScheduled = false;
    }

    // Keeps only the most recent message uuids, dropping the oldest once the cap is reached.
    public final void recordUuids(List<IMMessageImpl> list) {
        if (!list.isEmpty()) {
            for (IMMessageImpl message : list) {
                // At 500 stored uuids the oldest is polled before each add, so the queue stays at
                // 500.
                if (this.messageIds.size() >= MAX_MSG_ID_SIZE) {
                    this.messageIds.poll();
                }
                this.messageIds.add(message.getUuid());
            }
        }
    }

    /**
     * Hands the messages to the room's handler, which sends them to the observers now or within
     * 300 ms (PendingFlushTask).
     */
    public final void flushMessages(List<IMMessageImpl> list) {
        getHandler().post(new PendingFlushTask(this, list));
    }

    Runnable flushTask = new Runnable() {
        public final void run() {
            // Removes any other posted copies of itself so one run covers all pending messages.
            RoomMessageBatcher.this.getHandler().removeCallbacks(RoomMessageBatcher.this.flushTask);
            List arrayList = new ArrayList();
            arrayList.addAll(RoomMessageBatcher.this.pendingMessages);
            RoomMessageBatcher.this.pendingMessages.clear();
            if (!arrayList.isEmpty()) {
                ChatRoomConverter.logReceivedMessages(arrayList);
                ObserverDispatcher.dispatch(ChatRoomServiceObserver.class.getSimpleName() + '/' + "observeReceiveMessage", arrayList);
                RoomMessageBatcher.this.lastFlushTime = System.currentTimeMillis();
            }
            // The flag is cleared even when nothing was pending, so the next early batch can
            // schedule again.
            RoomMessageBatcher.this.flushScheduled = false;
        }
    };
}
