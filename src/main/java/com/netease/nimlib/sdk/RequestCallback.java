package com.netease.nimlib.sdk;

/**
 * The result of a call: its value on success, the result code on failure, or the exception the
 * call ended with.
 */
public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
