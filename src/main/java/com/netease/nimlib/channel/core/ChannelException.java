package com.netease.nimlib.channel.core;

/**
 * Unchecked, so channel errors can propagate without throws clauses.
 */
public final class ChannelException extends RuntimeException {

    public ChannelException() {
    }

    /**
     * Creates a new exception.
     */
    public ChannelException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new exception.
     */
    public ChannelException(String message) {
        super(message);
    }
}
