/*
 * Mirrors RequestCallback for call and room operations, splitting the outcome into success,
 * failure code or exception.
 */
package com.netease.nimlib.sdk.avchat;

/**
 * The outcome of a call or room operation: success with its result, a failure code (the server's,
 * or -1 without a session or a started engine, -10 below API 14), or an exception.
 */
public interface AVChatCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
