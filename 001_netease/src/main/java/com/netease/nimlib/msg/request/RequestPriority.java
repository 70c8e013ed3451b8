package com.netease.nimlib.msg.request;

/**
 * How urgent a request is, kept with its task.
 */
public enum RequestPriority {
    NORMAL,
    HIGH
}
