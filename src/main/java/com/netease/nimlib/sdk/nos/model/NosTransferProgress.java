/*
 * An immutable progress snapshot: the key, the amount transferred so far and the total, all fixed
 * by the constructor.
 */
package com.netease.nimlib.sdk.nos.model;

/**
 * How far a transfer has come: an upload is keyed by its local path, a download by its URL.
 */
public class NosTransferProgress {
    private final String key;
    /**
     * The fraction done is transferred / total, so 512 of 2048 is 25%; check that total is not 0
     * before dividing.
     */
    private final long transferred;
    private final long total;

    public NosTransferProgress(String key, long transferred, long total) {
        this.key = key;
        this.transferred = transferred;
        this.total = total;
    }

    public String getKey() {
        return key;
    }

    public long getTransferred() {
        return transferred;
    }

    public long getTotal() {
        return total;
    }
}
