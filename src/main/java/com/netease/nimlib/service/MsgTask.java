/*
 * Completion slot for one service call, shared by the code that finishes the call and by the
 * future's setCallback. Whichever of execute and setCallback runs second delivers the outcome, so
 * the order of those two calls doesn't matter, as long as the result fields are set before
 * execute.
 */
package com.netease.nimlib.service;

import com.netease.nimlib.sdk.RequestCallback;

/**
 * The pending result of one service call. Whoever finishes the call sets the code, the result or
 * the exception and then calls execute(), which hands them to the callback of the call's future,
 * at once or when the callback is set.
 */
public class MsgTask {
    /**
     * Defaults to 200, so a task executed with only a result set counts as a success.
     */
    private int code = 200;
    private Object result;
    private Throwable exception;
    private boolean executed;
    private RequestCallback callback;

    public MsgTask setCode(int code) {
        this.code = code;
        return this;
    }

    public MsgTask setResult(Object result) {
        this.result = result;
        return this;
    }

    public MsgTask setException(Throwable exception) {
        this.exception = exception;
        return this;
    }

    public void execute() {
        RequestCallback target;
        // The lock covers only the handoff of the flag and the callback; the callback itself runs
        // outside the lock.
        synchronized (this) {
            executed = true;
            target = callback;
        }
        if (target != null) {
            deliver(target);
        }
    }

    final void setCallback(RequestCallback callback) {
        boolean done;
        synchronized (this) {
            this.callback = callback;
            done = executed;
        }
        if (done && callback != null) {
            deliver(callback);
        }
    }

    /**
     * An exception wins over the code. Otherwise code 200 means onSuccess(result) and any other
     * code means onFailed(code); for example, 408 from a timeout reaches onFailed(408).
     */
    private void deliver(RequestCallback target) {
        if (exception != null) {
            target.onException(exception);
        } else if (code == 200) {
            target.onSuccess(result);
        } else {
            target.onFailed(code);
        }
    }
}
