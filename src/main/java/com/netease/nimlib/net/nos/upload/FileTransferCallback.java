/*
 * The listener of one upload: progress after each written chunk, then one success or failure call.
 */
package com.netease.nimlib.net.nos.upload;

/**
 * The outcome of a file upload: the file's URL, or a failure with or without a code (a cancelled
 * upload fails without one).
 */
public interface FileTransferCallback {
    void onSuccess(String url);

    void onFailure();

    void onFailure(int code);

    void onProgress(long transferred, long total);
}
