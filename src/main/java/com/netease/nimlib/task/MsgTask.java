/*
 * Ties one chat-room send to its outcome. The constructor wraps the message in a one-message
 * packet and schedules a timeout on a shared timer. Whichever of the ack (through removeCallback)
 * or the timeout reaches complete first sets the result's code and runs it. The done flag settles
 * that race, so the later arrival does nothing. Only the timeout path also marks the message
 * failed and persists it.
 */
package com.netease.nimlib.task;

import com.netease.nimlib.chatroom.MessagePersister;
import com.netease.nimlib.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A chat-room message on its way: the packet that carries it, the caller's pending result and
 * the callback that fails the message (code 408) when no ack comes in time. The ack removes the
 * callback and completes the result with its own code; the result is completed once.
 */
public final class MsgTask {
    /**
     * One daemon thread serves every task's timeout, so pending timers never keep the process
     * alive.
     */
    private static final Timer TIMER = new Timer("RoomMessageAck", true);

    public final Packet packet;
    private final com.netease.nimlib.service.MsgTask result;
    private final AtomicBoolean done = new AtomicBoolean();
    private final TimerTask callback;

    public MsgTask(final ChatRoomMessage message, com.netease.nimlib.service.MsgTask result, long timeout) {
        this.packet = new Packet(message);
        this.result = result;
        this.callback = new TimerTask() {
            @Override
            public void run() {
                if (complete(408)) {
                    message.setStatus(MsgStatusEnum.fail);
                    MessagePersister.persist(message);
                }
            }
        };
        TIMER.schedule(callback, timeout);
    }

    /**
     * Completes the result with the ack's code and hands back the timeout callback to cancel.
     */
    public final TimerTask removeCallback(int code) {
        // This completes before handing back the task. A timeout that fires before the caller
        // cancels it then finds done set and leaves the message alone.
        complete(code);
        return callback;
    }

    private boolean complete(int code) {
        // compareAndSet lets exactly one of the ack and the timeout through, even when they run at
        // once on different threads.
        if (!done.compareAndSet(false, true)) {
            return false;
        }
        result.setCode(code);
        result.execute();
        return true;
    }

    /**
     * The messages one send carries.
     */
    public static final class Packet {
        public final IMMessage[] messages;

        Packet(IMMessage message) {
            this.messages = new IMMessage[]{message};
        }
    }
}
