/*
 * Keeps one shared OkHttp client for uploads, made lazily by get and reached through current.
 * release cancels its calls and drops its pooled connections.
 */
package com.netease.nimlib.transfer.file.upload.client;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The HTTP client of the file uploads; {@link #current} is the one in use, if any.
 */
public final class UploadClient {
    public static volatile UploadClient current;

    final OkHttpClient client = new OkHttpClient();

    /**
     * The client in use, made when there is none.
     */
    public static synchronized UploadClient get() {
        // get is synchronized, so two first callers cannot each make their own client.
        if (current == null) {
            current = new UploadClient();
        }
        return current;
    }

    public Call newCall(Request request) {
        return client.newCall(request);
    }

    /**
     * Cancels the client's calls and closes its connections.
     */
    public void release() {
        // Running calls are cancelled first, then evictAll closes the idle pooled connections.
        client.dispatcher().cancelAll();
        client.connectionPool().evictAll();
    }
}
