/*
 * A generic result callback: T is the success result type, onFailed gets the int code and
 * onException gets the thrown error.
 */
package com.netease.nimlib.sdk.rts;

/**
 * The outcome of a session operation: success with its result, a failure code (the server's, or -1
 * without a session), or an exception.
 */
public interface RTSCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
