/*
 * Moves response decoding and delivery off the caller's thread: dispatch only queues the work on
 * the executor and returns.
 */
package com.netease.nimlib.session.handler;

import com.netease.nimlib.common.task.TaskExecutor;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * Reads each received packet into its response class on the executor, matches it to its request,
 * then hands it to its handler.
 */
public final class SessionRouter {
    private final TaskExecutor executor;
    private final SessionListener listener;

    public SessionRouter(TaskExecutor executor, SessionListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    public final void dispatch(final ResponseData.Notification notification) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Decoding runs on the executor, so the thread that received the packet is not
                // held up by it.
                ResponseData data = ResponseData.decode(notification);
                // Both steps always run in this order and their results are ignored, so onReceive
                // runs even when onDispatch matched nothing.
                listener.onDispatch(data);
                listener.onReceive(data);
            }
        });
    }
}
