/*
 * Two labels callers can give a request's urgency.
 */
package com.netease.nimlib.msg.request;

/**
 * How urgent a request is, as its callers name it; every request is sent in the order given.
 */
public enum RequestPriority {
    NORMAL,
    HIGH
}
