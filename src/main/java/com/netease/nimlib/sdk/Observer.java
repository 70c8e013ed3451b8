package com.netease.nimlib.sdk;

/**
 * Receives the events of an observer service it is registered with.
 */
public interface Observer<T> {
    void onEvent(T event);
}
