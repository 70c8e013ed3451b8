/*
 * Lets a caller attach the callback that receives a service call's result.
 */
package com.netease.nimlib.sdk;

/**
 * The pending result of a service call. A callback set after the result came gets it at once.
 */
public interface InvocationFuture<T> {
    void setCallback(RequestCallback<T> callback);
}
