/*
 * Tracks the outcome of one asynchronous channel operation and reports it to listeners on the
 * channel's event loop. A future is done once it holds a result (success or cancel) or a failure
 * cause. setSuccess, setFailure and cancel set that state under the object's lock and then
 * schedule notification. Listeners added before completion are queued and drained once; a listener
 * added later is dispatched on its own.
 */
package com.netease.nimlib.channel.core;

import com.netease.nimlib.net.channel.handler.EventLoop;
import com.netease.nimlib.socket.util.ChannelUtils;

import java.util.ArrayList;
import java.util.List;

public final class ChannelFuture {

    public Channel channel;
    private Object result;
    private Throwable cause;

    public EventLoop eventLoop;

    public List<ChannelFutureListener> listeners;

    private static final Result successResult = new Result("SUCCESS");
    private static final Result canceledResult = new Result("CANCELED");

    public ChannelFuture(Channel channel) {
        this.channel = channel;
        // The loop is read from the pipeline, so the pipeline must exist first; NioSocketChannel
        // builds its pipeline before creating any future.
        this.eventLoop = channel.getPipeline().eventLoop;
    }

    public final void setSuccess() {
        synchronized (this) {
            result = successResult;
            cause = null;
        }
        scheduleNotify();
    }

    public final void setFailure(Throwable cause) {
        synchronized (this) {
            this.cause = cause;
        }
        scheduleNotify();
    }

    /**
     * A listener added after completion is still told, through a task posted to the event loop.
     */
    public final ChannelFuture addListener(final ChannelFutureListener listener) {
        synchronized (this) {
            if (!isDone()) {
                if (listeners == null) {
                    listeners = new ArrayList<>();
                }
                listeners.add(listener);
                return this;
            }
        }
        // Reports this future's completion to the one listener.
        ChannelUtils.execute(eventLoop, new Runnable() {
            @Override
            public final void run() {
                listener.operationComplete(ChannelFuture.this);
            }
        });
        return this;
    }

    public final boolean isDone() {
        // The cause is checked too because setFailure leaves result untouched.
        return result != null || cause != null;
    }

    public final boolean isSuccess() {
        // A future that has not completed also returns true here, since neither field is set, so
        // check isDone first.
        return cause == null && result != canceledResult;
    }

    public final boolean cancel() {
        // The unlocked check allows an early return, and the check is repeated under the lock so
        // only one caller switches the result to canceled.
        if (isDone()) {
            return false;
        }
        synchronized (this) {
            if (isDone()) {
                return false;
            }
            result = canceledResult;
        }
        scheduleNotify();
        return true;
    }

    private void scheduleNotify() {
        // Listeners run inline on the loop thread; otherwise they are handed to
        // ChannelUtils.execute for the loop.
        if (eventLoop.inEventLoop()) {
            notifyListeners();
        } else {
            ChannelUtils.execute(eventLoop, new Runnable() {
                @Override
                public void run() {
                    notifyListeners();
                }
            });
        }
    }

    private void notifyListeners() {
        List<ChannelFutureListener> listeners;
        // The list is detached under the lock, so each queued listener is invoked at most once
        // even if notification is scheduled twice. The callbacks then run without holding the
        // lock.
        synchronized (this) {
            listeners = this.listeners;
            this.listeners = null;
        }
        if (listeners == null) {
            return;
        }
        for (ChannelFutureListener listener : listeners) {
            listener.operationComplete(this);
        }
    }

    private static final class Result {

        String name;

        Result(String name) {
            this.name = name;
        }

        @Override
        public final String toString() {
            return "ChannelFutureResult " + name;
        }
    }
}
