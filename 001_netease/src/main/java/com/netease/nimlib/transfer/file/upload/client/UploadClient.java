package com.netease.nimlib.transfer.file.upload.client;

import okhttp3.OkHttpClient;

/**
 * The HTTP client of the file uploads; {@link #current} is the one in use, if any.
 */
public final class UploadClient {
    public static volatile UploadClient current;

    final OkHttpClient client = new OkHttpClient();

    /**
     * Cancels the client's calls and closes its connections.
     */
    public void release() {
        client.dispatcher().cancelAll();
        client.connectionPool().evictAll();
    }
}
