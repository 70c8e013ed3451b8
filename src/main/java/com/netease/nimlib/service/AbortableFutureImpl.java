/*
 * Base for the futures of service calls. The constructor takes the MsgTask that ServiceProxy
 * placed in the thread-local for the running call, so an instance must be built on that thread
 * while the call runs.
 */
package com.netease.nimlib.service;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.RequestCallback;

/**
 * The future a service call returns for its job. Made while the call runs, it gets the call's
 * result through the call's MsgTask.
 */
public abstract class AbortableFutureImpl<T> implements AbortableFuture {
    protected final T job;
    private final MsgTask task;

    public AbortableFutureImpl(T job) {
        this.job = job;
        this.task = BaseMsgService.getMsgTask();
    }

    @Override
    public void setCallback(RequestCallback callback) {
        task.setCallback(callback);
    }
}
