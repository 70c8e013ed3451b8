package com.netease.nimlib.transfer.file.download;

import com.netease.nimlib.sdk.AbortableFuture;

/**
 * A file download that DownloadManager keeps under its URL.
 */
public class DownloadTask {
    /**
     * Set when the download is dropped, so its worker stops.
     */
    public volatile boolean canceled;

    /**
     * The running request, or null before it starts.
     */
    public volatile AbortableFuture<?> request;
}
