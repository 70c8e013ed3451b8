/*
 * Tracks request tasks by serial id between enqueue and reply, using one single-thread scheduler
 * for timeouts. start registers the plugins' response handlers and creates the timer; enqueue
 * schedules one timeout per task; dispatch matches replies; receive runs handlers; stop cancels
 * timers and forgets tasks. A task is completed once: whichever of the reply and the timeout
 * removes it from the map first completes it.
 */
package com.netease.nimlib.session.task;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.plugin.SdkPlugin;
import com.netease.nimlib.plugin.SdkPluginRegistry;
import com.netease.nimlib.protocol.handler.BaseHandlerRegistry;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.session.RequestTracker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Waits for the replies of queued request tasks (failing them with 408 at their timeout) and
 * hands every response to the handler that the plugins register for its class.
 */
public final class RequestManager {
    /**
     * A concurrent map, because dispatch and the timeout callbacks touch it without the manager's
     * lock.
     */
    private final Map<Short, RequestTask> tasks = new ConcurrentHashMap<>();
    private ScheduledExecutorService timer;

    /**
     * Handlers are gathered from every plugin's map; a plugin that returns null adds none.
     */
    private final BaseHandlerRegistry handlers = new BaseHandlerRegistry() {
        @Override
        protected void registerHandlers() {
            for (SdkPlugin plugin : SdkPluginRegistry.getInstance().plugins) {
                Map<Class<? extends ResponseData>, ResponseHandler> map = plugin.getResponseHandlers();
                if (map != null) {
                    for (Map.Entry<Class<? extends ResponseData>, ResponseHandler> entry : map.entrySet()) {
                        register(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    };

    public final synchronized void start() {
        handlers.ensureRegistered();
        // Repeated starts keep the one existing timer.
        if (timer == null) {
            timer = new ScheduledThreadPoolExecutor(1);
        }
    }

    /**
     * Drops the waiting tasks without completing them.
     */
    public final synchronized void stop() {
        if (timer != null) {
            // shutdownNow drops the pending timeouts, so the tasks cleared next are never failed
            // with 408.
            timer.shutdownNow();
            timer = null;
        }
        tasks.clear();
    }

    /**
     * Queues the task under its request's serial id; false when the manager is stopped.
     */
    public final synchronized boolean enqueue(final RequestTask task) {
        if (timer == null) {
            return false;
        }
        // A second task with the same serial id replaces the first in the map; the first task's
        // timeout then finds a different task and does nothing.
        final short serialId = task.getRequest().getHeader().serialId;
        tasks.put(serialId, task);
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                // remove(key, value) succeeds only while this very task is still queued, so a task
                // already answered or replaced is left alone. For example, after 30000 ms with no
                // reply, the task is removed, its tracker entry is dropped and it fails with 408.
                if (tasks.remove(serialId, task)) {
                    RequestTracker.Holder.INSTANCE.pending.remove(serialId);
                    task.onFailed((short) 408);
                }
            }
        }, task.getTimeout(), TimeUnit.MILLISECONDS);
        return true;
    }

    /**
     * Matches a reply to its request and waiting task by serial id; false for a push or an
     * unknown serial id.
     */
    public final boolean dispatch(ResponseData response) {
        short serialId = response.getSerialId();
        // Serial id 0 marks a push, which has no request to match.
        if (serialId == 0) {
            return false;
        }
        // The tracker entry is removed even when no task waits, so such a reply still gets its
        // request attached.
        BaseRequest request = RequestTracker.Holder.INSTANCE.pending.remove(serialId);
        if (request != null) {
            response.request = request;
        }
        RequestTask task = tasks.remove(serialId);
        if (task == null) {
            return false;
        }
        // A waiting task's request takes precedence over the one from the tracker.
        response.request = task.getRequest();
        task.onResponse(response);
        return true;
    }

    /**
     * Runs the handler registered for the response's class; false when there is none.
     */
    public final boolean receive(ResponseData response) {
        return handlers.handle(response);
    }
}
