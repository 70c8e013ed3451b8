/*
 * Adds abort to InvocationFuture for calls whose pending work can be called off.
 */
package com.netease.nimlib.sdk;

/**
 * A pending result whose work can be called off.
 */
public interface AbortableFuture<T> extends InvocationFuture<T> {
    boolean abort();
}
