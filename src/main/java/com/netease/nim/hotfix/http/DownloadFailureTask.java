/*
 * Posted by DownloadCallback to the main looper when the request itself fails, passing the
 * IOException message to the listener under the network error code.
 */
package com.netease.nim.hotfix.http;

import java.io.IOException;

import com.netease.nim.hotfix.net.error.ErrorResult;
import com.netease.nim.hotfix.sdk.ResponseCode;

final class DownloadFailureTask implements Runnable {
    private IOException exception;
    private DownloadCallback owner;

    DownloadFailureTask(DownloadCallback owner, IOException e) {
        this.owner = owner;
        this.exception = e;
    }

    public final void run() {
        owner.listener.onFailure(new ErrorResult(ResponseCode.DOWNLOAD_NETWORK_ERROR, exception.getMessage()));
    }
}
