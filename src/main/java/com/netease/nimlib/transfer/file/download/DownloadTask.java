/*
 * Holds one download's URL, target path and callback, plus the cancel flag and abort hook that the
 * caller's thread and the worker thread share.
 */
package com.netease.nimlib.transfer.file.download;

import com.netease.nimlib.net.nos.download.DownloadCallback;
import com.netease.nimlib.sdk.AbortableFuture;

/**
 * A file download that DownloadManager keeps under its URL.
 */
public class DownloadTask {
    public final String url;

    /**
     * The file to write.
     */
    public final String path;

    /**
     * Told of start, total and progress, then exactly one of finish, cancel or fail, all on the
     * worker thread.
     */
    public final DownloadCallback callback;

    /**
     * Set when the download is dropped, so its worker stops.
     */
    public volatile boolean canceled;

    /**
     * The running request, or null before it starts.
     */
    public volatile AbortableFuture<?> request;

    public DownloadTask(String url, String path, DownloadCallback callback) {
        this.url = url;
        this.path = path;
        this.callback = callback;
    }
}
